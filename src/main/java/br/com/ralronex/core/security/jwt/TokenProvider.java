package br.com.ralronex.core.security.jwt;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Component;

/**
 * Reads HMAC-signed tokens checked with the Base64 secret ralronex.security.jwt.secret: the subject
 * is the user name and claim "auth" the comma-separated authorities.
 */
@Component
public class TokenProvider {

	private static final String AUTHORITIES_KEY = "auth";

	private final JwtParser parser;

	public TokenProvider(@Value("${ralronex.security.jwt.secret}") String secret) {
		// The secret is Base64; when the decoded key is shorter than 256 bits, Keys.hmacShaKeyFor
		// throws and the bean fails to start.
		this.parser = Jwts.parserBuilder().setSigningKey(Keys.hmacShaKeyFor(Decoders.BASE64.decode(secret))).build();
	}

	/**
	 * True for a valid token; a bad, badly signed or expired one throws JwtException.
	 */
	public boolean validateToken(String jwt) {
		// Never returns false; an invalid token throws from the parse instead.
		parser.parseClaimsJws(jwt);
		return true;
	}

	public Authentication getAuthentication(String jwt) {
		Claims claims = parser.parseClaimsJws(jwt).getBody();
		// A missing claim gives "", and blank pieces are dropped, so "A,,B" yields A and B with no
		// empty authority.
		List<GrantedAuthority> authorities = Arrays.stream(String.valueOf(claims.getOrDefault(AUTHORITIES_KEY, "")).split(","))
				.filter(authority -> !authority.isBlank()).map(SimpleGrantedAuthority::new).collect(Collectors.toList());
		// The password is empty, since the token is the credential.
		User principal = new User(claims.getSubject(), "", authorities);
		return new UsernamePasswordAuthenticationToken(principal, jwt, authorities);
	}
}
