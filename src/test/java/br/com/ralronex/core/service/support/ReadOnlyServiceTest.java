/*
 * Unit-tests ReadOnlyService with mocks. One test checks that findOne switches to a Specification
 * lookup once the Hibernate filter named in nomeFiltro is enabled on the session. The other checks
 * how the default search filter is joined to a user filter.
 */
package br.com.ralronex.core.service.support;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import br.com.ralronex.core.repository.support.ReadOnlyRepository;
import br.com.ralronex.example.Pessoa;

import java.util.Optional;

import javax.persistence.EntityManager;

import org.hibernate.Filter;
import org.hibernate.Session;
import org.junit.jupiter.api.Test;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.test.util.ReflectionTestUtils;

class ReadOnlyServiceTest {

	@Test
	@SuppressWarnings("unchecked")
	void findOneQueriesThroughTheEntidadeFilterWhileItIsEnabled() {
		ReadOnlyService<Pessoa, Long> service = new ReadOnlyService<Pessoa, Long>() {
		};
		EntityManager em = mock(EntityManager.class);
		Session session = mock(Session.class);
		ReadOnlyRepository<Pessoa, Long> repository = mock(ReadOnlyRepository.class);
		// The service reaches the Hibernate Session through em.getDelegate(), so the mock session
		// decides whether the filter counts as enabled.
		when(em.getDelegate()).thenReturn(session);
		service.setEm(em);
		service.setRepository(repository);
		ReflectionTestUtils.setField(service, "nomeFiltro", "entidade");
		Pessoa byId = new Pessoa();
		Pessoa filtered = new Pessoa();
		when(repository.findOne(1L)).thenReturn(byId);
		when(repository.findOne(any(Specification.class))).thenReturn(Optional.of(filtered));

		// A Mockito mock returns null from getEnabledFilter until it is stubbed, so the first call
		// goes through findOne by id.
		assertThat(service.findOne(1L)).isSameAs(byId);
		when(session.getEnabledFilter("entidade")).thenReturn(mock(Filter.class));
		assertThat(service.findOne(1L)).isSameAs(filtered);
	}

	@Test
	void theDefaultFilterRestrictsEveryBranchOfTheSearch() {
		ReadOnlyService<Pessoa, Long> service = new ReadOnlyService<Pessoa, Long>() {
			@Override
			public Optional<String> defaultSearchFilter() {
				return Optional.of("nome==Ana");
			}
		};
		// The brackets keep the "," (or) of the user filter together, so "nome==Ana" restricts
		// both id==1 and id==2.
		assertThat(service.buildRsqlFilter("id==1,id==2")).isEqualTo("(nome==Ana) and (id==1,id==2)");
	}
}
