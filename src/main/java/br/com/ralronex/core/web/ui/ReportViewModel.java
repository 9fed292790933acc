package br.com.ralronex.core.web.ui;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A report as JSON: its columns and, for each item, the values of the columns in their order.
 */
@Getter
@AllArgsConstructor
public class ReportViewModel {

	private final List<Column> columns;

	/**
	 * rows.get(i).get(j) is the value of columns.get(j) for the i-th item.
	 */
	private final List<List<Object>> rows;

	@Getter
	@AllArgsConstructor
	public static class Column {

		private final String path;

		private final String caption;
	}
}
