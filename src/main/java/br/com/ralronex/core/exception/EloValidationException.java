package br.com.ralronex.core.exception;

import br.com.ralronex.core.validation.EloViolation;

import java.util.List;

import lombok.Getter;

/**
 * Validation failures of an entity; answered with 400 and the violations.
 */
@Getter
public class EloValidationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so after Java deserialization the list is null.
	 */
	private final transient List<EloViolation> violations;

	public EloValidationException(String message, List<EloViolation> violations) {
		super(message);
		this.violations = violations;
	}
}
