/*
 * Tests GlobalControllerExceptionHandler by calling it directly, with no web context. The handler
 * is built with an empty message source, the application name "app" and an ObjectMapper. Each test
 * checks the status, headers and message of the ResponseEntity it returns.
 */
package br.com.ralronex.core.exception;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import feign.FeignException;

import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.bind.annotation.ResponseStatus;

class GlobalControllerExceptionHandlerTest {

	private final GlobalControllerExceptionHandler handler = new GlobalControllerExceptionHandler(new StaticMessageSource(),
			"app", Optional.of(new ObjectMapper()));

	private final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/x");

	@ResponseStatus(HttpStatus.CONFLICT)
	static class WrappingException extends RuntimeException {

		WrappingException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * FeignException's constructor is protected, so an empty anonymous subclass is used; only the
	 * message of the response body is returned.
	 */
	private String feignMessage(String message) {
		return handler.handleFeignException(request, new FeignException(500, message) {
		}).getBody().getMessage();
	}

	@Test
	void feignErrorsAnswerTheRemoteMessageWhenTheirContentParses() {
		// The text after "content:" is parsed as JSON and its message field is used; when it does
		// not parse, as with "<html>", the whole Feign message is kept.
		assertThat(feignMessage("status 400 reading Api#x() content:{\"message\":\"nome inválido\"}")).isEqualTo("nome inválido");
		assertThat(feignMessage("status 400 reading Api#x() content:<html>")).isEqualTo("status 400 reading Api#x() content:<html>");
	}

	@Test
	void restExceptionsAnswerTheirStatusAndHeaders() {
		HttpHeaders headers = new HttpHeaders();
		headers.setAllow(Set.of(HttpMethod.GET));
		// A RestException passes its own status and headers through, and the handler adds its
		// handled-exception header set to "true".
		ResponseEntity<ErrorMessage> response = handler.handleExceptionNotFound(
				new RestException(HttpStatus.METHOD_NOT_ALLOWED, "Só leitura", headers), request);
		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.METHOD_NOT_ALLOWED);
		assertThat(response.getHeaders().getFirst(HttpHeaders.ALLOW)).isEqualTo("GET");
		assertThat(response.getHeaders().getFirst(GlobalControllerExceptionHandler.HEADER_EXCEPTION_HANDLED)).isEqualTo("true");
		assertThat(response.getBody().getMessage()).isEqualTo("Só leitura");
	}

	@Test
	void otherExceptionsAnswerTheRootCauseWithTheStatusOfTheThrownOne() {
		// The message comes from the innermost cause, "raiz", while the status comes from the
		// exception that was thrown.
		ResponseEntity<ErrorMessage> response = handler.handleException(new WrappingException(new IllegalStateException("raiz")),
				request);
		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.CONFLICT);
		assertThat(response.getBody().getMessage()).isEqualTo("raiz");
	}
}
