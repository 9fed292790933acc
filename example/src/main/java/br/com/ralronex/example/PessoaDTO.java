/*
 * JSON form of Pessoa for the DTO endpoints: id, name and birth date, without phone numbers.
 */
package br.com.ralronex.example;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PessoaDTO {

	private Long id;

	private String nome;

	private LocalDate nascimento;
}
