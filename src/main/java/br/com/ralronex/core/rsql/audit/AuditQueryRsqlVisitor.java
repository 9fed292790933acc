/*
 * Builds Envers audit criteria while walking a parsed RSQL tree, adding each restriction to the
 * one AuditQuery passed in and returning that same instance. An AND node visits each child in
 * turn, so its comparisons all land on the shared query. An OR node throws. A selector starting
 * with "rev." targets the revision entity and is resolved through metaModelRevision; "rev.revtype"
 * is handled as the revision type. Any other selector is an audited-entity property resolved
 * through metaModel. Arguments are converted to the resolved field's class before the criteria are
 * built. The query is mutated in place, so visiting a second tree adds to it.
 */
package br.com.ralronex.core.rsql.audit;

import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.rsql.RsqlEloArgumentParser;

import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.OrNode;
import cz.jirutka.rsql.parser.ast.RSQLVisitor;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang.NotImplementedException;
import org.hibernate.envers.RevisionType;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.AuditQuery;

@RequiredArgsConstructor
public class AuditQueryRsqlVisitor implements RSQLVisitor<AuditQuery, Void> {

	/**
	 * Equals the length of "rev.", so substring(REMOVE_REV) turns "rev.x" into "x".
	 */
	private static final int REMOVE_REV = 4;
	
	private static final String ASTERISCO = "*";
	
	private final AuditQuery auditQuery;

	private final RsqlEloArgumentParser rsqlEloArgumentParser;

	private final MetaModel metaModel;
	
	private final MetaModel metaModelRevision;

	@Override
	public AuditQuery visit(AndNode node, Void param) {
		// Each child adds to the shared auditQuery, and Envers joins added criteria with AND. An
		// OR nested under an AND still throws.
		node.getChildren().forEach(c -> {
			c.accept(this);
		});
		return auditQuery;
	}

	@Override
	public AuditQuery visit(OrNode node, Void param) {
		throw new NotImplementedException();
	}

	@Override
	public AuditQuery visit(ComparisonNode node, Void param) {
		if (node.getSelector().startsWith("rev.")) {
			queryWithRevisionProperty(node);
		} else {
			queryWithMetaModel(node);
		}

		return auditQuery;
	}

	private void queryWithRevisionProperty(ComparisonNode node) {
		// "rev.revtype" maps to the Envers revision type, given by enum name such as ADD, MOD or
		// DEL.
		if (node.getSelector().equals("rev.revtype")) {
			queryRevType(node, node.getArguments().get(0));
		} else {
			// The shortened selector is both the metamodel path and the Envers revision property
			// name.
			String selector = node.getSelector().substring(REMOVE_REV);
			MetaModel field = metaModelRevision.byPath(selector);
			List<Object> fieldsValue = rsqlEloArgumentParser.parse(node.getArguments(), field.getClazz());
			// Only the list operators =in= and =out= use more than the first parsed argument.
			Object value = fieldsValue.get(0);
			if (node.getOperator().getSymbol().equals("==")) {
				addOperatorEqualsRevisionProperty(selector, value);
			} else if (node.getOperator().getSymbol().equals("!=")) {
				auditQuery.add(AuditEntity.revisionProperty(selector).ne(value));
			} else if (node.getOperator().getSymbol().equals("=lt=")) {
				auditQuery.add(AuditEntity.revisionProperty(selector).lt(value));
			} else if (node.getOperator().getSymbol().equals("=le=")) {
				auditQuery.add(AuditEntity.revisionProperty(selector).le(value));
			} else if (node.getOperator().getSymbol().equals("=gt=")) {
				auditQuery.add(AuditEntity.revisionProperty(selector).gt(value));
			} else if (node.getOperator().getSymbol().equals("=in=")) {
				auditQuery.add(AuditEntity.revisionProperty(selector).in(fieldsValue));
			} else if (node.getOperator().getSymbol().equals("=out=")) {
				auditQuery.add(AuditEntity.not(AuditEntity.revisionProperty(selector).in(fieldsValue)));
			} else {
				// With the default operator set, only =ge= reaches this branch.
				auditQuery.add(AuditEntity.revisionProperty(selector).ge(value));
			}
		}
	}
	
	private void queryRevType(ComparisonNode node, Object value) {
		// Every argument is converted to a RevisionType up front, whatever the operator, so a name
		// that is not an enum constant throws IllegalArgumentException even for ==. == and != use
		// only the first argument.
		List<RevisionType> types = node.getArguments().stream().map(RevisionType::valueOf).collect(Collectors.toList());
		if (node.getOperator().getSymbol().equals("==")) {			
			auditQuery.add(AuditEntity.revisionType().eq(RevisionType.valueOf(value.toString())));			
		} else if (node.getOperator().getSymbol().equals("!=")) {			
			auditQuery.add(AuditEntity.revisionType().ne(RevisionType.valueOf(value.toString())));			
		} else if (node.getOperator().getSymbol().equals("=in=")) {
			auditQuery.add(AuditEntity.revisionType().in(types));
		} else if (node.getOperator().getSymbol().equals("=out=")) {
			auditQuery.add(AuditEntity.not(AuditEntity.revisionType().in(types)));
		} else {
			throw new NotImplementedException(node.getOperator().getSymbol());
		}
	}
	
	private void queryWithMetaModel(ComparisonNode node) {
		// The selector is used unchanged both as the metamodel path and as the Envers property
		// name.
		MetaModel field = metaModel.byPath(node.getSelector());
		List<Object> fieldsValue = rsqlEloArgumentParser.parse(node.getArguments(), field.getClazz());
		Object value = fieldsValue.get(0);
		if (node.getOperator().getSymbol().equals("==")) {
			addOperatorEquals(node, value);
		} else if (node.getOperator().getSymbol().equals("!=")) {
			auditQuery.add(AuditEntity.property(node.getSelector()).ne(value));
		} else if (node.getOperator().getSymbol().equals("=lt=")) {
			auditQuery.add(AuditEntity.property(node.getSelector()).lt(value));
		} else if (node.getOperator().getSymbol().equals("=le=")) {
			auditQuery.add(AuditEntity.property(node.getSelector()).le(value));
		} else if (node.getOperator().getSymbol().equals("=gt=")) {
			auditQuery.add(AuditEntity.property(node.getSelector()).gt(value));
		} else if (node.getOperator().getSymbol().equals("=in=")) {
			auditQuery.add(AuditEntity.property(node.getSelector()).in(fieldsValue));
		} else if (node.getOperator().getSymbol().equals("=out=")) {
			auditQuery.add(AuditEntity.not(AuditEntity.property(node.getSelector()).in(fieldsValue)));
		} else {
			// As with revision properties, only =ge= reaches here under the default operators.
			auditQuery.add(AuditEntity.property(node.getSelector()).ge(value));
		}
	}

	private void addOperatorEqualsRevisionProperty(String selector, Object value) {
		// asterisco no início ou fim vira curinga % de busca ilike
		if (value.toString().startsWith(ASTERISCO) || value.toString().endsWith(ASTERISCO)) {
			// Only one leading and one trailing asterisk are replaced, so "*abc*" becomes "%abc%",
			// while "**abc" becomes "%*abc". Values without an edge asterisk, including
			// non-strings such as 5 (as "5"), use exact eq.
			value = value.toString().replaceAll("^(\\"+ASTERISCO+")", "\\%").replaceAll("[" + ASTERISCO + "]$", "\\%");
			auditQuery.add(AuditEntity.revisionProperty(selector).ilike(value));
		} else {
			auditQuery.add(AuditEntity.revisionProperty(selector).eq(value));
		}
	}
	
	private void addOperatorEquals(ComparisonNode node, Object value) {
		// Unlike revision properties, every String value uses ilike, so "abc" matches "ABC"
		// case-insensitively even without asterisks. Values of other types use eq.
		if(value.getClass().equals(String.class)) {
			if (value.toString().startsWith(ASTERISCO) || value.toString().endsWith(ASTERISCO)) {
				value = value.toString().replaceAll("^(\\"+ASTERISCO+")", "\\%").replaceAll("[" + ASTERISCO + "]$", "\\%");
			}			
			auditQuery.add(AuditEntity.property(node.getSelector()).ilike(value));			
		}else {
			auditQuery.add(AuditEntity.property(node.getSelector()).eq(value));			
		}
	}
}
