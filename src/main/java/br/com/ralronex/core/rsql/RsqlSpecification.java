/*
 * Turns an RSQL filter string into a JPA Criteria predicate, but only when the query runs. Each
 * toPredicate call parses the filter with the default and custom operators. It then walks the tree
 * with a visitor that holds the query root, the optional mapper, and the project's argument parser
 * and predicate builder.
 */
package br.com.ralronex.core.rsql;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.ast.ComparisonOperator;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.RSQLOperators;

import java.util.Optional;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

public class RsqlSpecification<T> implements Specification<T> {

	private static final long serialVersionUID = -7227068232849731797L;

	private final String rsqlFilter;

	private final EntityManager em;

	private final Optional<RsqlMapper> mapper;

	public RsqlSpecification(EntityManager em, String rsqlFilter, Optional<RsqlMapper> mapper) {
		this.em = em;
		this.rsqlFilter = rsqlFilter;
		this.mapper = mapper;
	}

	@Override
	public Predicate toPredicate(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
		// A new visitor is built on each call because it is bound to this query's root.
		RsqlJpaPredicateVisitor<T> visitor = (RsqlJpaPredicateVisitor<T>) new RsqlJpaPredicateVisitor<T>().defineRoot(root);
		visitor.setRsqlMapper(mapper);
		visitor.setEntityClass(root.getJavaType());
		visitor.getBuilderTools().setArgumentParser(new RsqlEloArgumentParser());
		visitor.getBuilderTools().setPredicateBuilder(new RsqlPredicateBuilder());
		Set<ComparisonOperator> operators = RSQLOperators.defaultOperators();
		operators.addAll(RSQLCustomOperators.operators());
		// Parsing happens here, so a malformed filter fails when the specification is applied, not
		// when it is constructed.
		Node rootNode = new RSQLParser(operators).parse(rsqlFilter);
		return rootNode.accept(visitor, em);
	}

}
