/*
 * Gathers static entry points that turn an RSQL filter string into a Spring Data specification, a
 * whole Criteria query, an SQL where fragment, or a Hibernate Envers audit query. The
 * specification and Criteria paths accept the custom operators. The SQL and audit paths parse with
 * the library's default operator set only.
 */
package br.com.ralronex.core.rsql;

import br.com.ralronex.core.metamodel.loader.MetaModelLoader;
import br.com.ralronex.core.rsql.audit.AuditQueryRsqlVisitor;
import br.com.ralronex.core.rsql.sql.SqlRsqlVisitor;
import br.com.ralronex.core.rsql.sql.SqlWhere;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.ast.ComparisonOperator;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.RSQLOperators;

import java.io.Serializable;
import java.util.Optional;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaQuery;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.query.AuditQuery;
import org.hibernate.query.criteria.internal.CriteriaBuilderImpl;
import org.hibernate.query.criteria.internal.predicate.BooleanStaticAssertionPredicate;
import org.springframework.beans.BeanUtils;
import org.springframework.data.jpa.domain.Specification;

public final class RsqlUtils {

	private RsqlUtils() {
	}

	public static <T> Specification<T> createSpecFrom(EntityManager em, Class<T> clazz, String rsqlFilter) {
		return createSpecFrom(em, clazz, rsqlFilter, Optional.empty());
	}

	@SuppressWarnings({ "rawtypes", "unchecked", "cast" })
	public static <T> Specification<T> createSpecFrom(EntityManager em, Class<T> clazz, String rsqlFilter, Optional<RsqlMapper> rsqlMapper) {
		if (!StringUtils.isEmpty(rsqlFilter)) {
			return new RsqlSpecification<T>(em, rsqlFilter, rsqlMapper);
		} else {
			// For a null or empty filter, the specification yields a Hibernate always-true
			// predicate, so it matches every row and can still be combined with others. The cast
			// requires Hibernate's CriteriaBuilderImpl.
			return (Specification & Serializable) (root, criteria, criteriaBuild) -> new BooleanStaticAssertionPredicate((CriteriaBuilderImpl) criteriaBuild, true);
		}
	}

	/**
	 * The filter in parentheses, to be joined to another one; it must parse on its own, so nothing
	 * in it can close the group early.
	 */
	public static String group(String rsqlFilter) {
		Set<ComparisonOperator> operators = RSQLOperators.defaultOperators();
		operators.addAll(RSQLCustomOperators.operators());
		// The parse result is discarded: parsing only validates the filter and throws if it is
		// malformed. For example, "a==1,b==2" comes back as "(a==1,b==2)".
		new RSQLParser(operators).parse(rsqlFilter);
		return "(" + rsqlFilter + ")";
	}

	public static <T> CriteriaQuery<T> createQueryFrom(EntityManager em, Class<T> clazz, String rsqlFilter) {
		// BeanUtils instantiates clazz, so the entity needs a usable no-argument constructor.
		RsqlJpaCriteriaQueryVisitor<T> visitor = new RsqlJpaCriteriaQueryVisitor<T>(BeanUtils.instantiateClass(clazz));
		visitor.getBuilderTools().setArgumentParser(new RsqlEloArgumentParser());
		visitor.getBuilderTools().setPredicateBuilder(new RsqlPredicateBuilder());
		Set<ComparisonOperator> operators = RSQLOperators.defaultOperators();
		operators.addAll(RSQLCustomOperators.operators());
		Node rootNode = new RSQLParser(operators).parse(rsqlFilter);
		return rootNode.accept(visitor, em);
	}

	public static SqlWhere transformToSql(String rsqlFilter, Class<?> clazz) {
		// No custom operators are registered here, so a filter that uses one fails to parse.
		Node rootNode = new RSQLParser().parse(rsqlFilter);
		return rootNode.accept(new SqlRsqlVisitor(new RsqlEloArgumentParser(), MetaModelLoader.newMetaModel(clazz)));
	}

	public static AuditQuery transformToAuditQuery(EntityManager em, String rsqlFilter, Class<?> clazz, Class<?> clazzRevision) {
		AuditReader reader = AuditReaderFactory.get(em);
		// With selectEntitiesOnly false, each result row holds the entity, its revision entity and
		// the revision type. With selectDeletedEntities true, deletions are included.
		AuditQuery auditQuery = reader.createQuery().forRevisionsOfEntity(clazz, false, true);

		// A null or empty filter returns the unfiltered revision query.
		if (Optional.ofNullable(rsqlFilter).orElse("").isEmpty()) {
			return auditQuery;
		}

		Node rootNode = new RSQLParser().parse(rsqlFilter);

		return rootNode.accept(new AuditQueryRsqlVisitor(auditQuery, new RsqlEloArgumentParser(), MetaModelLoader.newMetaModel(clazz), MetaModelLoader.newMetaModel(clazzRevision)));
	}

}
