package br.com.ralronex.core.security.authorization;

import javax.servlet.http.HttpServletRequest;

/**
 * What the application applies to a request once JWTFilter has accepted its token.
 */
public interface AuthorizationInterApiProvider {

	/**
	 * May do nothing, as the example's empty lambda shows.
	 */
	void apply(HttpServletRequest request);
}
