package br.com.ralronex.core.repository.support;

import java.io.Serializable;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.Repository;

/**
 * Base of the repositories read by a ReadOnlyService.
 */
@NoRepositoryBean
public interface ReadOnlyRepository<T, K extends Serializable> extends Repository<T, K>, JpaSpecificationExecutor<T> {

	/**
	 * Pageable.unpaged() returns every row in a single page.
	 */
	Page<T> findAll(Pageable pageable);

	Optional<T> findById(K id);

	/**
	 * The entity with the id, or null.
	 */
	default T findOne(K id) {
		// An absent id gives null, not an empty Optional.
		return findById(id).orElse(null);
	}
}
