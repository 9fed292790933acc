/*
 * Loads the whole properties file once in the constructor and then hands out one view per section.
 * Each view renames its keys to the db.<section>.* form that DBProperties is bound from.
 */
package br.com.ralronex.core.config;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Properties;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Reads the dbconfig file, a properties file whose keys are &lt;section&gt;.&lt;key&gt;, e.g.
 * "unico.host=localhost".
 */
public class DBConfigPropertyReader {

	private final Properties file = new Properties();

	public DBConfigPropertyReader(Reader reader) {
		// try-with-resources closes the caller's reader after loading, so the same reader cannot
		// be read again. An IOException is rethrown unchecked.
		try (Reader in = reader) {
			file.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The section's entries, renamed db.&lt;section&gt;.&lt;key&gt;.
	 */
	public SectionConfig readConfig(String section) {
		Properties properties = new Properties();
		// The trailing dot keeps section "unico" from matching "unicoserver.host". For example,
		// "unico.host=localhost" becomes "db.unico.host=localhost". An unknown section yields
		// empty properties.
		String prefix = section + ".";
		file.stringPropertyNames().stream().filter(key -> key.startsWith(prefix))
				.forEach(key -> properties.setProperty("db." + key, file.getProperty(key)));
		return new SectionConfig(properties);
	}

	@Getter
	@AllArgsConstructor
	public static class SectionConfig {

		private final Properties properties;
	}
}
