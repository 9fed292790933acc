package br.com.ralronex.core.exception;

/**
 * An error that does not roll back the transaction of a CrudService.
 */
public class NoRollbackForException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message.
	 */
	public NoRollbackForException(String message) {
		super(message);
	}
}
