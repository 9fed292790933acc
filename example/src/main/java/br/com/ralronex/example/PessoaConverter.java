/*
 * Maps Pessoa to and from PessoaDTO by copying the same-named bean properties with Spring's
 * BeanUtils.
 */
package br.com.ralronex.example;

import br.com.ralronex.core.web.rest.dto.DTOConverter;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

@Component
public class PessoaConverter implements DTOConverter<Pessoa, PessoaDTO> {

	@Override
	public PessoaDTO to(Pessoa entity) {
		PessoaDTO dto = new PessoaDTO();
		BeanUtils.copyProperties(entity, dto);
		return dto;
	}

	@Override
	public Pessoa from(PessoaDTO dto, Pessoa existing) {
		// id is excluded so a request body cannot change the identity of the loaded entity;
		// telefones is absent from the DTO and is left untouched.
		BeanUtils.copyProperties(dto, existing, "id");
		return existing;
	}
}
