package br.com.ralronex.core.rsql;

import cz.jirutka.rsql.parser.ast.ComparisonOperator;

import java.util.HashSet;
import java.util.Set;

/**
 * The project's operators, added to the RSQL defaults.
 */
public final class RSQLCustomOperators {

	/**
	 * Case-insensitive match with * as wildcard, e.g. nome=ilike=*silva*.
	 */
	public static final ComparisonOperator ILIKE = new ComparisonOperator("=ilike=");

	private RSQLCustomOperators() {
	}

	public static Set<ComparisonOperator> operators() {
		// A new mutable set on each call, so a caller can add the default operators to it.
		Set<ComparisonOperator> operators = new HashSet<>();
		operators.add(ILIKE);
		return operators;
	}
}
