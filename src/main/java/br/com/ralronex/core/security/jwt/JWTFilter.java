/*
 * Authenticates requests from a bearer JWT before passing them down the servlet filter chain. The
 * token comes from the Authorization header, or from X-AUTH-TOKEN when Authorization is absent; a
 * valid token installs its Authentication in the security context, then the request goes to the
 * inter-API authorization provider. Requests whose response already has status 403 are not passed
 * on, authentication and JWT failures set 401, and other runtime failures set 500.
 */
package br.com.ralronex.core.security.jwt;

import br.com.ralronex.core.security.authorization.AuthorizationInterApiProvider;

import io.jsonwebtoken.JwtException;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Filters incoming requests and installs a Spring Security principal if a header corresponding to a
 * valid user is found.
 */
public class JWTFilter extends GenericFilterBean {

  private static final String BEARER = "Bearer ";
  /**
   * Equals the length of the BEARER prefix, so the substring below starts right after it.
   */
  private static final Integer START_TOKEN = 7;
  private final Logger log = LoggerFactory.getLogger(JWTFilter.class);
  private final TokenProvider tokenProvider;
  private final AuthorizationInterApiProvider authorizationInterApiProvider;

  public JWTFilter(TokenProvider tokenProvider,
      AuthorizationInterApiProvider authorizationInterApiProvider) {
    this.tokenProvider = tokenProvider;
    this.authorizationInterApiProvider = authorizationInterApiProvider;
  }

  @Override
  @SneakyThrows
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) {
		try {
			if (((HttpServletResponse) servletResponse).getStatus() != HttpStatus.FORBIDDEN.value()) {
				HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
				String jwt = resolveToken(httpServletRequest);
				// With no token, or one that fails validation, the request continues without an
				// authentication being set.
				if (StringUtils.hasText(jwt) && this.tokenProvider.validateToken(jwt)) {
					Authentication authentication = this.tokenProvider.getAuthentication(jwt);
					SecurityContextHolder.getContext().setAuthentication(authentication);
					this.authorizationInterApiProvider.apply(httpServletRequest);
				}
				filterChain.doFilter(servletRequest, servletResponse);
			}
		} catch (AuthenticationException | JwtException eje) {
      log.error("Security exception {}", eje.getMessage(), eje);
      ((HttpServletResponse) servletResponse)
          .setStatus(HttpStatus.UNAUTHORIZED.value());
		} catch (RuntimeException eje) {
      log.error("Security exception {}", eje.getMessage(), eje);
      ((HttpServletResponse) servletResponse).setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		}
	}

  private String resolveToken(HttpServletRequest request) {
    // defaultString returns the second header only when Authorization is null, so an empty
    // Authorization header is not replaced by X-AUTH-TOKEN.
    String bearerToken = org.apache.commons.lang3.StringUtils.defaultString(request
            .getHeader(HttpHeaders.AUTHORIZATION),
        request.getHeader("X-AUTH-TOKEN"));
    if (StringUtils.hasText(bearerToken) && bearerToken.startsWith(BEARER)) {
      return bearerToken.substring(START_TOKEN, bearerToken.length());
    }
    return null;
  }
}
