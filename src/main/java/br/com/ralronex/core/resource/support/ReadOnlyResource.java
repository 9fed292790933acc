/*
 * Base controller that gives a subclass mapped to a URL the read endpoints for one entity type.
 * The service is injected by its generic types T and K, and a MetaModel of the entity is built
 * once per controller from the subclass's first type argument. Lists go through the service's RSQL
 * search with a Pageable, and single entities are looked up by id.
 */
package br.com.ralronex.core.resource.support;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.metamodel.loader.MetaModelLoader;
import br.com.ralronex.core.service.support.ReadOnlyService;
import br.com.ralronex.core.utils.ReflectionUtils;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Read-only REST base for one entity type: a paged list filtered by RSQL, and one entity by id.
 */
public class ReadOnlyResource<T extends EloEntity<K>, K extends Serializable> {

	@Autowired
	private ReadOnlyService<T, K> service;

	/**
	 * getClass() is the concrete subclass. For PessoaResource the nearest generic superclass is
	 * CrudResource<Pessoa, Long>, which gives Pessoa. A controller without a parameterized
	 * superclass fails at construction with IllegalArgumentException.
	 */
	private final MetaModel metaModel = MetaModelLoader.newMetaModel(ReflectionUtils.getClassParameterizedType(getClass()));

	public ReadOnlyService<T, K> getService() {
		return service;
	}

	public MetaModel getMetaModel() {
		return metaModel;
	}

	@RequestMapping(method = RequestMethod.GET)
	public ResponseEntity<Page<T>> findAll(@RequestParam(value = "search", required = false) String search, Pageable pageable) {
		return ResponseEntity.ok(service.findByRsql(search, pageable));
	}

	@RequestMapping(method = RequestMethod.GET, value = "/{id}")
	public ResponseEntity<T> findOne(@PathVariable("id") K id) {
		T found = service.findOne(id);
		// An unknown id is answered with 404 through RestException instead of 200 with an empty
		// body.
		if (found == null) {
			throw RestException.notFound();
		}
		return ResponseEntity.ok(found);
	}
}
