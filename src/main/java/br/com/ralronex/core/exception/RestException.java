/*
 * Runtime exception carrying the HTTP status and headers to answer with. The static factories
 * build the common 404, 409 and 405 cases.
 */
package br.com.ralronex.core.exception;

import lombok.Getter;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

/**
 * An error answered with its own status and headers.
 */
@Getter
public class RestException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final HttpStatus status;

	/**
	 * Because the field is transient, the headers are null after an instance is serialized and
	 * read back.
	 */
	private final transient HttpHeaders headers;

	public RestException(HttpStatus status, String message, HttpHeaders headers) {
		super(message);
		this.status = status;
		this.headers = headers;
	}

	/**
	 * The message defaults to the reason phrase (NOT_FOUND gives "Not Found") and the headers to
	 * an empty, non-null set.
	 */
	public RestException(HttpStatus status) {
		this(status, status.getReasonPhrase(), new HttpHeaders());
	}

	public static RestException notFound() {
		return new RestException(HttpStatus.NOT_FOUND);
	}

	public static RestException notFound(String message) {
		return new RestException(HttpStatus.NOT_FOUND, message, new HttpHeaders());
	}

	public static RestException conflict() {
		return new RestException(HttpStatus.CONFLICT);
	}

	public static RestException notAllowed() {
		return new RestException(HttpStatus.METHOD_NOT_ALLOWED);
	}
}
