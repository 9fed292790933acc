/*
 * Builds a stateless security filter chain. CSRF protection is off and no HTTP session is created.
 * JWTFilter runs before the username-password filter, so the token is checked before the
 * authorization rules are applied.
 */
package br.com.ralronex.example;

import br.com.ralronex.core.security.jwt.JWTFilter;
import br.com.ralronex.core.security.jwt.TokenProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * /api/** needs a token from the sign-in service; the example calls no other API, so the accepted
 * request gets nothing applied.
 */
@Configuration
public class SecurityConfiguration {

	@Bean
	public SecurityFilterChain securityFilterChain(HttpSecurity http, TokenProvider tokenProvider) throws Exception {
		return http.csrf().disable()
				.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
				.authorizeRequests().antMatchers("/api/**").authenticated().anyRequest().permitAll().and()
				.addFilterBefore(new JWTFilter(tokenProvider, request -> { }), UsernamePasswordAuthenticationFilter.class)
				.build();
	}
}
