/*
 * Carries authentication data as a Lombok-generated bean with getters, setters, builder, equals,
 * hashCode and toString.
 */
package br.com.ralronex.core.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class AuthenticationDetails {

	/**
	 * Jackson maps this field to the JSON key id_token, not token.
	 */
	@JsonProperty("id_token")
	private String token;

	private Long entidade;

	private String nomeEntidade;

}
