/*
 * Checks that writePdfToResponse sets the PDF content type and an inline Content-Disposition with
 * the quoted filename, and writes the given bytes unchanged to the body.
 */
package br.com.ralronex.core.web.rest;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.example.Pessoa;
import br.com.ralronex.example.PessoaDTO;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.web.MockHttpServletResponse;

class BaseResourceDTOTest {

	@Test
	void writePdfToResponseSendsTheFileAsPdf() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// An empty anonymous subclass is enough here, because the method needs no service or
		// request.
		new BaseResourceDTO<Pessoa, Long, PessoaDTO>() {
		}.writePdfToResponse(response, new byte[] { '%', 'P', 'D', 'F' }, "pessoas.pdf");
		assertThat(response.getContentType()).isEqualTo("application/pdf");
		assertThat(response.getHeader(HttpHeaders.CONTENT_DISPOSITION)).isEqualTo("inline; filename=\"pessoas.pdf\"");
		assertThat(response.getContentAsString()).isEqualTo("%PDF");
	}
}
