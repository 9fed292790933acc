/*
 * Holds one database's connection settings. validate requires only user and platform, and toString
 * leaves out the password.
 */
package br.com.ralronex.core.config;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * One database section, bound from db.&lt;section&gt;.*.
 */
@Getter
@Setter
@ToString(exclude = "password")
public class DBProperties {

	private String host;

	private Integer port;

	private String db;

	private String user;

	private String password;

	private String schema;

	private String platform;

	private String driverClassName;

	private String url;

	/**
	 * Throws IllegalStateException naming what is missing when user or platform is blank.
	 */
	public void validate() {
		if (StringUtils.isBlank(user)) {
			throw new IllegalStateException("user não informado");
		}
		if (StringUtils.isBlank(platform)) {
			throw new IllegalStateException("platform não informado");
		}
	}

	/**
	 * Uses null-safe equality, so two sections that both lack a url count as the same. host, port,
	 * db and schema are not compared.
	 */
	public boolean hasSamePlatformAndDatabase(String platform, String url) {
		return Objects.equals(this.platform, platform) && Objects.equals(this.url, url);
	}
}
