package br.com.ralronex.core.rsql;

import com.github.tennaito.rsql.misc.DefaultArgumentParser;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * The default argument parser, plus LocalDate and LocalDateTime in ISO form ("2020-01-31",
 * "2020-01-31T10:15:30").
 */
public class RsqlEloArgumentParser extends DefaultArgumentParser {

	@Override
	public <T> T parse(String argument, Class<T> type) {
		// Checked before the default parser; a malformed date throws DateTimeParseException.
		if (type.equals(LocalDate.class)) {
			return type.cast(LocalDate.parse(argument));
		}
		if (type.equals(LocalDateTime.class)) {
			return type.cast(LocalDateTime.parse(argument));
		}
		return super.parse(argument, type);
	}
}
