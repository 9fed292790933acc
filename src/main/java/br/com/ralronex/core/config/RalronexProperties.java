package br.com.ralronex.core.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Properties under ralronex.
 */
@Getter
@Component
@ConfigurationProperties("ralronex")
public class RalronexProperties {

	/**
	 * Final with no setter: binding fills this nested Report through its own setters.
	 */
	private final Report report = new Report();

	@Getter
	@Setter
	public static class Report {

		/**
		 * Rows of a /report.
		 */
		private Integer maximoRegistros = 1000;

		/**
		 * Columns of a /report.
		 */
		private Integer maximoColunas = 20;
	}
}
