package br.com.ralronex.core.web.rest.dto;

/**
 * Converts an entity to its DTO and back; the application implements one per entity.
 */
public interface DTOConverter<E, D> {

	/**
	 * The DTO may carry fewer fields than the entity, as the pessoas-dto listing shows.
	 */
	D to(E entity);

	/**
	 * The entity with the DTO's data, filled into existing.
	 */
	E from(D dto, E existing);
}
