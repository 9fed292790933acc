/*
 * Runs RsqlUtils against the example application's database. Each test saves Pessoa rows through
 * PessoaService, then checks that an RSQL filter finds exactly those rows. The filter is tried as
 * a JPA Specification, a JPQL query, a SQL where clause run with NamedParameterJdbcTemplate, and
 * an Envers audit query. Tests share the application context and its database, so each result
 * depends on the filter matching only the rows saved in that test.
 */
package br.com.ralronex.core.rsql;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.core.ExampleApplicationTest;
import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.rsql.sql.SqlWhere;
import br.com.ralronex.example.Pessoa;
import br.com.ralronex.example.PessoaService;

import java.time.LocalDate;
import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.envers.DefaultRevisionEntity;
import org.hibernate.envers.query.AuditEntity;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

class RsqlUtilsTest extends ExampleApplicationTest {

	@Autowired
	private EntityManager em;

	@Autowired
	private PessoaService service;

	@Autowired
	private NamedParameterJdbcTemplate jdbc;

	@Autowired
	private TransactionTemplate transaction;

	/**
	 * Saves through the service, and the audit tests depend on these saves producing revisions;
	 * the second argument is passed as null.
	 */
	private Long save(String nome, String nascimento) {
		Pessoa pessoa = new Pessoa();
		pessoa.setNome(nome);
		pessoa.setNascimento(LocalDate.parse(nascimento));
		return service.save(pessoa, null).getId();
	}

	@Test
	void createSpecFromMatchesIlikeWithoutCase() {
		Long id = save("Spec Ilike", "1980-01-01");
		save("Spec Outra", "1980-01-01");
		// "*ILIKE" is a suffix match that ignores case, so "Spec Ilike" matches and "Spec Outra",
		// with the same date, does not.
		assertThat(service.findAll(RsqlUtils.createSpecFrom(em, Pessoa.class, "nome=ilike=*ILIKE;nascimento==1980-01-01")))
				.extracting(Pessoa::getId).containsExactly(id);
	}

	@Test
	void createQueryFromSelectsWithDefaultAndCustomOperators() {
		Long id = save("Query Teste", "1970-01-01");
		save("Query Nova", "2001-01-01");
		// Uses =ilike= and =lt= together: "Query Nova" matches the name, but its 2001 date is not
		// before 1975.
		List<Pessoa> found = em.createQuery(RsqlUtils.createQueryFrom(em, Pessoa.class, "nome=ilike=query*;nascimento=lt=1975-01-01"))
				.getResultList();
		assertThat(found).extracting(Pessoa::getId).containsExactly(id);
	}

	@Test
	void transformToSqlBindsEveryValueOfIn() {
		Long first = save("Sql Um", "1990-01-01");
		Long second = save("Sql Dois", "1990-01-01");
		SqlWhere where = RsqlUtils.transformToSql("id=in=(" + first + "," + second + ");nome==sql*", Pessoa.class);
		// Parameters are named after the field plus a running number in order of appearance. =in=
		// binds one list parameter, and == with * becomes a lowercase like with % as the wildcard,
		// so "sql*" binds "sql%".
		assertThat(where.getWhere()).isEqualTo("(id in (:id_1) and lower(nome) like (:nome_2))");
		assertThat(where.getParams()).containsEntry("id_1", List.of(first, second)).containsEntry("nome_2", "sql%");
		assertThat(jdbc.queryForList("select id from pessoa where " + where.getWhere(), where.getParams(), Long.class))
				.containsExactlyInAnyOrder(first, second);
		// Enum values in =out= are bound as lowercase strings, so "UNICO" becomes "unico"; Modulo
		// only supplies the enum type of the field.
		assertThat(RsqlUtils.transformToSql("modulo=out=(UNICO,ATOS)", Modulo.class).getParams())
				.containsEntry("modulo_1", List.of("unico", "atos"));
	}

	static class Modulo {

		ModuloEnum modulo;
	}

	@Test
	void transformToAuditQueryFindsTheRevisionsByProperty() {
		Long id = save("Auditada", "1990-01-01");
		// The audit query runs inside a transaction, and each result row is an Object[] whose
		// first element is the entity and whose second is the revision.
		List<?> revisions = transaction.execute(status -> RsqlUtils
				.transformToAuditQuery(em, "nome==AUDITADA;rev.revtype==ADD;rev.id=gt=0", Pessoa.class, DefaultRevisionEntity.class)
				.getResultList());
		// "AUDITADA" matches "Auditada", and only the ADD revision of the saved row passes the
		// filter.
		assertThat(revisions).hasSize(1);
		assertThat(((Pessoa) ((Object[]) revisions.get(0))[0]).getId()).isEqualTo(id);
	}

	@Test
	void transformToAuditQueryMatchesListOperators() {
		Long first = save("Lista Um", "1990-01-01");
		Long second = save("Lista Dois", "1990-01-01");
		Long third = save("Lista Tres", "1990-01-01");
		// With revisions in ascending order, rows come back in save order, first and then third,
		// so the second row holds the third person's revision.
		List<?> revisions = audit("id=in=(" + first + "," + third + ");rev.revtype=in=(ADD,MOD)");
		assertThat(revisions).extracting(row -> ((Pessoa) ((Object[]) row)[0]).getId()).containsExactly(first, third);
		int thirdRevision = ((DefaultRevisionEntity) ((Object[]) revisions.get(1))[1]).getId();
		// The second query drops second by id and third by its revision number, which leaves only
		// first.
		assertThat(audit("id=out=(" + second + ");id=ge=" + first + ";rev.id=out=(" + thirdRevision + ")"))
				.extracting(row -> ((Pessoa) ((Object[]) row)[0]).getId()).containsExactly(first);
	}

	/**
	 * Orders by revision number so that row positions follow the order of the saves.
	 */
	private List<?> audit(String rsqlFilter) {
		return transaction.execute(status -> RsqlUtils
				.transformToAuditQuery(em, rsqlFilter, Pessoa.class, DefaultRevisionEntity.class)
				.addOrder(AuditEntity.revisionNumber().asc()).getResultList());
	}
}
