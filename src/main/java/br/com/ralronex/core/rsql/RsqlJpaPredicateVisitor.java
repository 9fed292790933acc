package br.com.ralronex.core.rsql;

import com.github.tennaito.rsql.jpa.JpaPredicateVisitor;

import java.util.Optional;

/**
 * Predicate visitor of {@link RsqlSpecification}; a present {@link RsqlMapper} translates the
 * selectors.
 */
public class RsqlJpaPredicateVisitor<T> extends JpaPredicateVisitor<T> {

	@SafeVarargs
	public RsqlJpaPredicateVisitor(T... t) {
		super(t);
	}

	public void setRsqlMapper(Optional<RsqlMapper> rsqlMapper) {
		// An empty Optional leaves the builder tools' current mapper in place.
		rsqlMapper.ifPresent(getBuilderTools()::setPropertiesMapper);
	}

	/**
	 * Takes the class of a query root, whose type is a subtype of T.
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setEntityClass(Class entityClass) {
		// Raw Class, so a root of a subtype of T can be passed without a cast.
		super.setEntityClass(entityClass);
	}
}
