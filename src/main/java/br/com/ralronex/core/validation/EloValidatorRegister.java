package br.com.ralronex.core.validation;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * The class and field an {@link EloValidator} is registered for.
 */
@AllArgsConstructor
@EqualsAndHashCode
public class EloValidatorRegister<T> {

	/**
	 * Matched with isAssignableFrom, so a registration for Object.class accepts every class.
	 */
	private final Class<T> clazz;

	private final String fieldName;

	/**
	 * True for a subclass of the registered class when the whole entity is validated (fieldName null)
	 * or when the asked field is the registered one.
	 */
	public boolean accept(Class<?> clazz, String fieldName) {
		// A null fieldName accepts every registration of the class, field ones included. A
		// registration with a null fieldName is never accepted for a named field.
		return this.clazz.isAssignableFrom(clazz) && (fieldName == null || fieldName.equals(this.fieldName));
	}
}
