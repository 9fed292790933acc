package br.com.ralronex.core.repository.support;

import java.io.Serializable;

import org.springframework.data.repository.NoRepositoryBean;

/**
 * Base of the repositories written by a CrudService.
 */
@NoRepositoryBean
public interface CrudRepository<T, K extends Serializable> extends ReadOnlyRepository<T, K> {

	<S extends T> S save(S entity);

	/**
	 * Only the methods declared here and in ReadOnlyRepository are exposed.
	 */
	void delete(T entity);

	void flush();

	boolean existsById(K id);
}
