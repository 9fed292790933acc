package br.com.ralronex.core.validation;

import org.springframework.validation.Validator;

/**
 * A validator of the DTO type D that BaseResourceDTO adds to its binder.
 */
public interface CustomValidator<D> extends Validator {
}
