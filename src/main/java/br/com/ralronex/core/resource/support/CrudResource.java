/*
 * Adds create, update, patch, delete and template endpoints on top of the read-only resource, and
 * sends every write to a CrudService along with the caller's authentication. Save, update and
 * remove each check the entity first, run an overridable hook that does nothing by default, and
 * then call the service. Patch runs two hooks before its service call. The service comes from the
 * inherited getService, and afterPropertiesSet asserts at startup that it is a CrudService.
 * Subclasses can make POST and PUT answer not-allowed through disablePost and disablePut.
 */
package br.com.ralronex.core.resource.support;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.json.update.JsonUpdatePartial;
import br.com.ralronex.core.service.support.CrudService;

import java.io.Serializable;
import java.net.URI;
import java.util.List;

import javax.annotation.security.PermitAll;
import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

public class CrudResource<T extends EloEntity<K>, K extends Serializable> extends ReadOnlyResource<T, K> implements InitializingBean {

	@SuppressWarnings("unchecked")
	public CrudService<T, K> getCrudService() {
		// The unchecked cast holds because afterPropertiesSet checks at startup that the inherited
		// service is a CrudService.
		return (CrudService<T, K>) super.getService();
	}

	@RequestMapping(method = RequestMethod.GET, value = "/template")
	@PermitAll
	public ResponseEntity<T> template() {
		// The authentication is read from the thread's security context, not taken as a parameter,
		// and is passed to the service, which builds the returned entity.
		T initializeTemplate = getCrudService().initializeTemplate(SecurityContextHolder.getContext().getAuthentication());
		return ResponseEntity.ok(initializeTemplate);
	}

	@SuppressWarnings("unchecked")
	public <S extends CrudService<T, K>> S getService(final Class<S> clazz) {
		// Returns the same CrudService every time; the class argument only fixes S for the
		// unchecked cast.
		return (S) getCrudService();
	}

	@RequestMapping(method = RequestMethod.POST)
	public ResponseEntity<T> save(@RequestBody @Valid final T entity, @AuthenticationPrincipal Authentication authentication) {
		if (disablePost()) {
			throw RestException.notAllowed();
		}

		// A body that carries an id of an existing entity is rejected with a conflict. A body
		// whose id is absent from storage is still saved, keeping that id.
		if (entity.getId() != null) {
			T findOne = getCrudService().findOne(entity.getId());
			if (findOne != null) {
				throw RestException.conflict();
			}
		}

		beforeSave(entity);
		T saved = getCrudService().save(entity, authentication);

		ServletUriComponentsBuilder builder = ServletUriComponentsBuilder.fromCurrentRequest();
		// The path extension is stripped and then appended again after the new id, so a POST to
		// /items.json gives a Location of /items/42.json, and a POST to /items gives /items/42.
		String ext = removePathExtension(builder);
		URI uriLocation = builder.path("/{id}{ext}").buildAndExpand(saved.getId(), ext).toUri();
		return ResponseEntity.created(uriLocation).body(saved);
	}

	public void beforeSave(T entity) {

	}

	private String removePathExtension(ServletUriComponentsBuilder builder) {
		String ext = builder.removePathExtension();
		if (StringUtils.isNotBlank(ext)) {
			return ".".concat(ext);
		}
		// With no extension, the null expands the {ext} variable to nothing.
		return null;
	}

	@RequestMapping(method = RequestMethod.PUT, value = "/{id}")
	public ResponseEntity<T> update(@RequestBody @Valid final T entity, @PathVariable("id") K id, @AuthenticationPrincipal Authentication authentication) {

		if (disablePut()) {
			throw RestException.notAllowed();
		}

		// Existence is checked by the path id, and the body is saved under that id, whatever id the
		// body itself has.
		if (!getCrudService().getCrudRepository().existsById(id)) {
			throw RestException.notFound();
		}
		// The body's id is overwritten by bean property access, so T must expose a writable "id"
		// property.
		PropertyAccessorFactory.forBeanPropertyAccess(entity).setPropertyValue("id", id);

		beforeUpdate(entity);
		final T saved = getCrudService().save(entity, authentication);
		return ResponseEntity.ok(saved);
	}

	public void beforeUpdate(T entity) {

	}

	@RequestMapping(method = RequestMethod.PATCH, value = "/{id}", consumes = "application/json-patch+json")
	public ResponseEntity<T> patch(@RequestBody List<JsonUpdatePartial> updates, @PathVariable("id") K id, @AuthenticationPrincipal Authentication authentication) {

		// The stored entity is loaded first, and the partial updates are applied to that copy, not
		// to a request body.
		T found = getService().findOne(id);

		if (found == null) {
			throw RestException.notFound();
		}

		// beforePatch sees the raw update list and beforeApplyPatch sees the caller. Both run
		// before any change is applied.
		beforePatch(found, updates);
		beforeApplyPatch(found, authentication);
		// getMetaModel describes T's fields for the service as it applies each partial update.
		T save = getCrudService().applyPartialUpdateAndSave(found, getMetaModel(), updates, authentication);
		return ResponseEntity.ok(save);
	}

	public void beforePatch(T entity, List<JsonUpdatePartial> updates) {

	}

	public void beforeApplyPatch(T entity, Authentication authentication) {

	}

	@RequestMapping(method = RequestMethod.DELETE, value = "/{id}")
	public ResponseEntity<Void> remove(@PathVariable("id") K id, @AuthenticationPrincipal Authentication authentication) {
	
		T entity = getService().findOne(id);
		if (entity == null) {
			throw RestException.notFound();
		}
		
		beforeRemove(entity);
		// Answers 200 with an empty body, not 204.
		getCrudService().delete(entity, authentication);
		return ResponseEntity.ok().build();
		
	}

	public void beforeRemove(T entity) {
		
	}

	@Override
	public void afterPropertiesSet() {
		// Spring calls this once the bean's properties are set, so a resource wired to a plain
		// read-only service fails at startup instead of on its first write.
		Assert.isAssignable(CrudService.class, this.getService().getClass());
	}

	/**
	 * Retorna true para bloquear o método.
	 */
	public boolean disablePut() {
		// Checked before the existence lookup, so a disabled PUT answers not-allowed even for
		// unknown ids.
		return false;
	}

	/**
	 * Retorna true para bloquear o método.
	 */
	public boolean disablePost() {
		return false;
	}

}
