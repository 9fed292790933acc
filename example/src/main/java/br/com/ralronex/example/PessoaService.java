/*
 * CRUD service for Pessoa that adds a single rule: a birth date later than today is rejected.
 */
package br.com.ralronex.example;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.core.validation.EloViolation;

import java.time.LocalDate;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Service;

@Service
public class PessoaService extends CrudService<Pessoa, Long> {

	/**
	 * Runs once after injection, so the rule is registered before the service handles any call. It
	 * yields one violation on field nascimento for a future date and none for a null, past or
	 * current date.
	 */
	@PostConstruct
	public void registerValidators() {
		getValidatorExecutor().registerValidator(Pessoa.class, "nascimento",
				pessoa -> pessoa.getNascimento() != null && pessoa.getNascimento().isAfter(LocalDate.now())
						? List.of(new EloViolation("A data de nascimento não pode ser futura", "nascimento", "nascimento", Pessoa.class))
						: List.of());
	}
}
