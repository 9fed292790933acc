package br.com.ralronex.core.enumerable.common;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The system's modules, one for each database section of DBConfigProperties.
 */
@Getter
@AllArgsConstructor
public enum ModuloEnum {
	/**
	 * The values are distinct, so getByValue finds at most one module.
	 */
	UNICO("unico"),
	UNICOSERVER("unicoserver"),
	CONTABILIDADE("contabilidade"),
	COMPRAS("compras"),
	AISE("aise"),
	SMT("smt"),
	PROTOCOLO("protocolo"),
	ELOARQUIVO("eloarquivo"),
	INTEGRACAOISS("integracaoiss"),
	CUSTOS("custos"),
	FOLHAPAGAMENTO("folhapagamento"),
	ORCAMENTO("orcamento"),
	ATOS("atos"),
	PRESTACAOCONTASPR("prestacaocontaspr"),
	PRESTACAOCONTASUNIAO("prestacaocontasuniao");

	private final String value;

	/**
	 * The module with the value, or null for an unknown value.
	 */
	public static ModuloEnum getByValue(String value) {
		// Exact, case-sensitive comparison; null or "Unico" finds nothing and returns null.
		return Arrays.stream(values()).filter(modulo -> modulo.value.equals(value)).findFirst().orElse(null);
	}
}
