/*
 * Adds insert, update, partial update and delete to the read-only entity service, each wrapped in
 * subclass hooks that are empty here. A save runs beforeInsert or beforeEdit, then beforeSave,
 * validation, the repository save, a flush, an optional refresh, afterSave and
 * afterSaveWithStatus, in that order, and a validation failure throws before the repository save.
 * Partial updates apply JSON removals and flush before the other operations, then share the same
 * save path. NoRollbackForException does not roll back the class-level transaction.
 */
package br.com.ralronex.core.service.support;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.exception.NoRollbackForException;
import br.com.ralronex.core.json.update.JsonUpdateOperation;
import br.com.ralronex.core.json.update.JsonUpdatePartial;
import br.com.ralronex.core.json.update.JsonUpdatePartialApplier;
import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.core.utils.ReflectionUtils;
import br.com.ralronex.core.validation.EloValidatorExecutor;
import br.com.ralronex.core.validation.EloViolation;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Serviço padrão para implementar manutenção básica de uma entidade ( inclusão - alteração -
 * exclusão).
 *
 */
@Transactional(noRollbackFor = NoRollbackForException.class)
public class CrudService<T extends EloEntity<K>, K extends Serializable>
    extends ReadOnlyService<T, K> implements InitializingBean {

  /**
   * Entity class resolved reflectively from the concrete service class at construction;
   * initializeTemplate instantiates it.
   */
  private final Class<T> typeOfEntity = ReflectionUtils
      .getClassParameterizedType(getClass(), 0);
  @Autowired
  private EloValidatorExecutor validatorExecutor;
  @Autowired
  private JsonUpdatePartialApplier jsonUpdatePartialApplier;
  private final transient Logger log = LoggerFactory.getLogger(getClass());

  @Override
  public Logger getLog() {
    return log;
  }

  @SuppressWarnings("unchecked")
  public CrudRepository<T, K> getCrudRepository() {
    // The cast relies on afterPropertiesSet, which asserts at startup that the injected repository
    // is a CrudRepository.
    return (CrudRepository<T, K>) super.getRepository();
  }

  @SuppressWarnings("unchecked")
  public <R> R getCrudRepository(Class<R> repoClass) {
    return (R) super.getRepository();
  }

  /**
   * Executor das validações da entidade.
   */
  public EloValidatorExecutor getValidatorExecutor() {
    return validatorExecutor;
  }

  public void setValidatorExecutor(EloValidatorExecutor validatorExecutor) {
    this.validatorExecutor = validatorExecutor;
  }

  public void setJsonUpdatePartialApplier(JsonUpdatePartialApplier jsonUpdatePartialApplier) {
    this.jsonUpdatePartialApplier = jsonUpdatePartialApplier;
  }

  public T save(T entity, @AuthenticationPrincipal Authentication authentication) {
    CrudSavingStatus crudSavingStatus = CrudSavingStatus.CREATED;
    // isNew defaults to the entity's own isNew and can be overridden to change which hook runs and
    // which status is reported.
    if (isNew(entity)) {
      beforeInsert(entity);
    } else { // update
      crudSavingStatus = CrudSavingStatus.UPDATED;
      beforeEdit(entity);
    }
    return internalSave(entity, authentication, crudSavingStatus);
  }

  protected boolean isNew(T entity) {
    return entity.isNew();
  }

  /**
   * Antes do insert
   */
  protected void beforeInsert(T inserting) {
  }

  /**
   * Antes de alterar.
   */
  protected void beforeEdit(T editing) {
  }

  private T internalSave(T t, Authentication authentication, CrudSavingStatus crudSavingStatus) {
    beforeSave(t, authentication);
    internalBeforeSave(t);
    // Flushing right after the save makes database constraint errors surface here, before
    // afterSave runs; refresh, when enabled, reloads the entity's state from the database.
    T saved = getCrudRepository().save(t);
    getEm().flush();
    if (shouldRefreshAfterSave()) {
      getEm().refresh(saved);
    }
    afterSave(saved, authentication);
    afterSaveWithStatus(saved, crudSavingStatus);
    return saved;
  }

  protected void afterSaveWithStatus(T t, CrudSavingStatus crudSavingStatus) {
  }

  protected boolean shouldRefreshAfterSave() {
    return false;
  }

  public T applyPartialUpdateAndSave(T entity, MetaModel metaModel, List<JsonUpdatePartial> updates,
      @AuthenticationPrincipal Authentication authentication) {
    beforeEditPartial(entity, updates);
    // Removals are applied first and flushed so they reach the database before the remaining
    // operations are applied to the same entity; the result is saved as an update without calling
    // isNew or beforeEdit.
    T entityApplied = jsonUpdatePartialApplier.apply(entity, metaModel,
        updates.stream()
            .filter(up -> up.getOp().equals(JsonUpdateOperation.REMOVE))
            .collect(Collectors.toList()));
    getEm().flush();
    return internalSave(jsonUpdatePartialApplier.apply(entityApplied, metaModel, updates.stream()
        .filter(up -> !up.getOp().equals(JsonUpdateOperation.REMOVE))
        .collect(Collectors.toList())), authentication, CrudSavingStatus.UPDATED);
  }

  protected void beforeEditPartial(T entity, List<JsonUpdatePartial> updates) {
  }

  /**
   * Excluindo.
   */
  public void delete(T deleting, @AuthenticationPrincipal Authentication authentication) {
    this.beforeDelete(deleting, authentication);
    // The flush sends the delete to the database, raising any constraint error, before afterDelete
    // runs.
    getCrudRepository().delete(deleting);
    getCrudRepository().flush();
    afterDelete(deleting, authentication);
  }

  private void internalBeforeSave(T t) {
    // Any violation aborts the save by throwing EloValidationException from CrudServiceException.
    List<EloViolation> listViolations = validatorExecutor.validate(t);
    CrudServiceException.throwExceptionViolations(listViolations);
  }

  /**
   * Antes de salvar (insert/update).
   */
  protected void beforeSave(T t, Authentication authentication) {
  }

  /**
   * Antes de deletar.
   */
  protected void beforeDelete(T deleting, Authentication authentication) {
  }

  /**
   * Após de salvar (insert|update).
   */
  protected void afterSave(T saved, Authentication authentication) {
  }

  /**
   * Após de deletar.
   */
  protected void afterDelete(T deleted, Authentication authentication) {
  }

  public void validateChild(EloEntity<K> root, Object child,
      String fieldName) {
    List<EloViolation> listViolations = validatorExecutor.validateChild(root,
        child, fieldName);
    CrudServiceException.throwExceptionViolations(listViolations);
  }

  @Override
  public void afterPropertiesSet() {
    Assert.isAssignable(CrudRepository.class,
        getRepository().getClass());
  }

  @SuppressWarnings("unchecked")
  public T initializeTemplate(Authentication authentication) {
    // BeanUtils.instantiateClass needs an accessible no-argument constructor; authentication is
    // not used here.
    return BeanUtils.instantiateClass(typeOfEntity);
  }

  public JsonUpdatePartialApplier getJsonUpdatePartialApplier() {
    return jsonUpdatePartialApplier;
  }
}
