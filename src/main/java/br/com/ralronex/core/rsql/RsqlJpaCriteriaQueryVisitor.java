package br.com.ralronex.core.rsql;

import com.github.tennaito.rsql.jpa.JpaCriteriaQueryVisitor;

/**
 * Criteria query visitor of {@link RsqlUtils#createQueryFrom}; the entity class is taken from the
 * instance given.
 */
public class RsqlJpaCriteriaQueryVisitor<T> extends JpaCriteriaQueryVisitor<T> {

	@SafeVarargs
	public RsqlJpaCriteriaQueryVisitor(T... t) {
		super(t);
	}
}
