/*
 * Checks that EloValidatorExecutor joins bean validation with the registered validators, choosing
 * them by class and field.
 */
package br.com.ralronex.core.validation;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.example.Pessoa;

import java.util.List;

import javax.validation.Validation;

import org.junit.jupiter.api.Test;

class EloValidatorExecutorTest {

	private final EloValidatorExecutor executor = new EloValidatorExecutor(Validation.buildDefaultValidatorFactory());

	/**
	 * Each result holds one violation whose caption and field are the given name, so a test can
	 * tell which validator ran.
	 */
	private <T> EloValidator<T> failing(String field) {
		return entity -> List.of(new EloViolation("inválido", field, field, Pessoa.class));
	}

	@Test
	void validateJoinsBeanValidationAndEveryValidatorOfTheClass() {
		executor.registerValidator(Pessoa.class, "telefones", failing("telefones"));
		executor.registerValidator(Object.class, null, failing("objeto"));
		executor.registerValidator(String.class, null, failing("texto"));
		// Whole-entity validation runs Pessoa's field validator and the one for Object, a
		// superclass, but not String's; "nome" comes from bean validation.
		assertThat(executor.validate(new Pessoa())).extracting(EloViolation::getField)
				.containsExactlyInAnyOrder("nome", "telefones", "objeto");
	}

	@Test
	void validateChildRunsTheValidatorsOfItsField() {
		executor.registerValidator(Pessoa.class, "telefones", failing("telefones"));
		executor.registerValidator(Pessoa.class, "nome", failing("nome"));
		// Only the validator registered for "telefones" runs, and the one for "nome" is skipped.
		assertThat(executor.validateChild(new Pessoa(), "1234", "telefones")).extracting(EloViolation::getField)
				.containsExactly("telefones");
	}
}
