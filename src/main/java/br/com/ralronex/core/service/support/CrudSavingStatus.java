package br.com.ralronex.core.service.support;

/**
 * Status do processo que será executado pelo crudService
 */
public enum CrudSavingStatus {
    /**
     * Passed to afterSaveWithStatus. It is CREATED only when save found a new entity; partial
     * updates always report UPDATED.
     */
    CREATED, UPDATED
}
