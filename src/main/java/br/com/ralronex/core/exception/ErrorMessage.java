/*
 * Error response body: the numeric status and reason phrase from the HttpStatus, the exception's
 * message, and the request path. violations is the one mutable field and stays null unless it is
 * set after construction.
 */
package br.com.ralronex.core.exception;

import br.com.ralronex.core.validation.EloViolation;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.http.HttpStatus;

/**
 * JSON body of every error answered by {@link GlobalControllerExceptionHandler}.
 */
@Getter
public class ErrorMessage {

	private final int status;

	private final String error;

	private final String message;

	private final String path;

	@Setter
	private List<EloViolation> violations;

	public ErrorMessage(Exception ex, HttpStatus status, String requestURI) {
		this.status = status.value();
		this.error = status.getReasonPhrase();
		// When the exception has no message, the body carries a null message.
		this.message = ex.getMessage();
		this.path = requestURI;
	}
}
