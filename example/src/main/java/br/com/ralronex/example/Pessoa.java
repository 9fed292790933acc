/*
 * Persistent person record with a required name, an optional birth date and a list of phone
 * numbers kept in their own collection table. Envers records a revision of each change.
 */
package br.com.ralronex.example;

import br.com.ralronex.core.domain.support.EloEntity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Getter
@Setter
public class Pessoa implements EloEntity<Long> {

	/**
	 * IDENTITY leaves id null until the insert, so EloEntity's isNew is true for every unsaved
	 * instance.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@NotBlank
	private String nome;

	private LocalDate nascimento;

	/**
	 * EAGER loads the phone numbers together with the person, so they are available after the
	 * persistence session ends.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	private List<String> telefones = new ArrayList<>();
}
