package br.com.ralronex.core.exception;

/**
 * Finds the exception worth reporting inside wrapping exceptions.
 */
public final class ExceptionTranslation {

	private ExceptionTranslation() {
	}

	/**
	 * The root cause when ex wraps another exception, else ex itself.
	 */
	public static Exception translateIfNecessary(Exception ex) {
		Throwable root = ex;
		// Stops at a cause that refers to itself, so the walk ends.
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		// When the root is an Error rather than an Exception, ex itself is returned.
		return root instanceof Exception ? (Exception) root : ex;
	}
}
