package br.com.ralronex.core.domain.support;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import org.springframework.data.domain.Persistable;

/**
 * The type every entity implements: new while its id is null.
 */
public interface EloEntity<K extends Serializable> extends Persistable<K> {

	/**
	 * Kept out of JSON; Spring Data reads it when saving to choose between persist and merge.
	 */
	@Override
	@JsonIgnore
	default boolean isNew() {
		return getId() == null;
	}
}
