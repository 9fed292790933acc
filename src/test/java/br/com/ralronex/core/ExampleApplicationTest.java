/*
 * Serves as the base for tests that start the whole example application with MockMvc and need
 * authenticated requests. token() builds a JWT in the form the sign-in service issues, and
 * signed() attaches one made with the configured secret as a Bearer header.
 */
package br.com.ralronex.core;

import br.com.ralronex.example.ExampleApplication;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The library inside the example application, with a token as the sign-in service would issue it.
 */
@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
public abstract class ExampleApplicationTest {

	@Autowired
	protected MockMvc mvc;

	@Value("${ralronex.security.jwt.secret}")
	protected String secret;

	/**
	 * The secret is Base64-decoded into an HMAC key, and jjwt rejects keys shorter than 256 bits,
	 * so the decoded secret needs at least 32 bytes; the token's subject is "ana" with authority
	 * ROLE_USER.
	 */
	protected String token(String secret) {
		return Jwts.builder().setSubject("ana").claim("auth", "ROLE_USER")
				.signWith(Keys.hmacShaKeyFor(Decoders.BASE64.decode(secret))).compact();
	}

	protected MockHttpServletRequestBuilder signed(MockHttpServletRequestBuilder request) {
		return request.header(HttpHeaders.AUTHORIZATION, "Bearer " + token(secret));
	}
}
