/*
 * rsql-jpa calls this strategy for comparison operators outside its built-in set. Only =ilike= is
 * accepted, and it becomes a case-insensitive SQL LIKE on the selected property.
 */
package br.com.ralronex.core.rsql;

import com.github.tennaito.rsql.builder.BuilderTools;
import com.github.tennaito.rsql.jpa.PredicateBuilder;
import com.github.tennaito.rsql.jpa.PredicateBuilderStrategy;

import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.Node;

import java.util.Locale;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Predicate;

/**
 * Builds the predicates of {@link RSQLCustomOperators}, which rsql-jpa hands over for operators it
 * does not know.
 */
public class RsqlPredicateBuilder implements PredicateBuilderStrategy {

	@Override
	public <T> Predicate createPredicate(Node node, From root, Class<T> entity, EntityManager manager, BuilderTools tools) {
		ComparisonNode comparison = (ComparisonNode) node;
		// Any other operator is rejected with IllegalArgumentException naming the node.
		if (!RSQLCustomOperators.ILIKE.equals(comparison.getOperator())) {
			throw new IllegalArgumentException("Operador não suportado: " + comparison);
		}
		CriteriaBuilder builder = manager.getCriteriaBuilder();
		// Only the first argument is used. "*" becomes "%", and the pattern is lowercased to match
		// lower(column); for example, nome=ilike=*Silva* gives like '%silva%'. An "_" or "%" in
		// the argument keeps its LIKE meaning.
		String pattern = comparison.getArguments().get(0).replace('*', '%').toLowerCase(Locale.getDefault());
		// The selector is resolved to a property path by rsql-jpa and cast to String so that lower
		// can be applied.
		return builder.like(builder.lower(PredicateBuilder.findPropertyPath(comparison.getSelector(), root, manager, tools)
				.as(String.class)), pattern);
	}
}
