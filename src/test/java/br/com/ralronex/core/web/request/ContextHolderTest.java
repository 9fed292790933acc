/*
 * Checks that ContextHolder reads exercicio, competencia and modulo from the current request's
 * headers before its thread-local values, and that it derives the start and end dates of the
 * logged competencia.
 */
package br.com.ralronex.core.web.request;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.core.enumerable.common.ModuloEnum;

import java.time.LocalDate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class ContextHolderTest {

	@AfterEach
	void clear() {
		// Both holders are bound to the thread, so they are cleared after each test to stop values
		// from reaching the next test on the same thread.
		RequestContextHolder.resetRequestAttributes();
		ContextHolder.clear();
	}

	@Test
	void headersWinOverThreadLocalValues() {
		ContextHolder.setKeyValue(ContextHolder.EXERCICIO_KEY, "2024");
		ContextHolder.setKeyValue(ContextHolder.COMPETENCIA_KEY, "2");
		// Exercicio 2024 and competencia 2 give 2024-02-01 to 2024-02-29, because 2024 is a leap
		// year.
		assertThat(ContextHolder.getHeaderValueInicioCompetenciaLogada()).isEqualTo(LocalDate.of(2024, 2, 1));
		assertThat(ContextHolder.getHeaderValueFimCompetenciaLogada()).isEqualTo(LocalDate.of(2024, 2, 29));
		assertThat(ContextHolder.getHeaderValueModulo()).isNull();

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader(ContextHolder.EXERCICIO_KEY, "2023");
		request.addHeader(ContextHolder.MODULO_KEY, "prestacaocontaspr");
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		// The 2023 header overrides the thread-local 2024, while competencia has no header and
		// still comes from the thread-local value 2.
		assertThat(ContextHolder.getHeaderValueExercicio()).isEqualTo(2023);
		assertThat(ContextHolder.getHeaderValueCompetencia()).isEqualTo(2);
		assertThat(ContextHolder.getHeaderValueModulo()).isEqualTo(ModuloEnum.PRESTACAOCONTASPR);
	}
}
