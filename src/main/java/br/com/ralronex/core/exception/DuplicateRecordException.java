package br.com.ralronex.core.exception;

/**
 * Thrown when the data being saved already exists in other records.
 */
public class DuplicateRecordException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public DuplicateRecordException(String message) {
		super(message);
	}
}
