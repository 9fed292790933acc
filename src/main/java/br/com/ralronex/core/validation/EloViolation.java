package br.com.ralronex.core.validation;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One validation failure: the message, the caption and name of the field, and the validated class.
 */
@Getter
@ToString
@AllArgsConstructor
public class EloViolation {

	private final String message;

	private final String caption;

	/**
	 * Answered as violations[].field in the error JSON, e.g. "nome".
	 */
	private final String field;

	private final Class<?> clazz;
}
