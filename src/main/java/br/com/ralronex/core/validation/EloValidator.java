package br.com.ralronex.core.validation;

import java.util.List;

/**
 * A validation of the application, registered with {@link EloValidatorExecutor#registerValidator}.
 */
public interface EloValidator<T> {

	/**
	 * Returns the violations found in entity. EloValidatorExecutor.validate joins them with the
	 * bean-validation ones.
	 */
	List<EloViolation> valid(T entity);
}
