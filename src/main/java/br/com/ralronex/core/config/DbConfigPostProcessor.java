package br.com.ralronex.core.config;

/**
 * The application's changes to the in-memory database configuration.
 */
public interface DbConfigPostProcessor {

	/**
	 * Changes the given configuration in place; nothing is returned.
	 */
	void postProcess(DBConfigProperties config);
}
