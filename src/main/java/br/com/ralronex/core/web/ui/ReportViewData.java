/*
 * Turns a list of items into a report made of chosen columns. The Builder splits the
 * comma-separated paths, takes each caption from the MetaModel and keeps the items.
 * toReportModelAndView then reads each column's path from every item and builds one row per item,
 * with the values in column order.
 */
package br.com.ralronex.core.web.ui;

import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.web.ui.ReportViewModel.Column;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.PropertyAccessor;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * The chosen fields of a list of items, built into a {@link ReportViewModel}.
 */
public final class ReportViewData {

	private final List<Column> columns;

	private final List<?> items;

	private ReportViewData(List<Column> columns, List<?> items) {
		this.columns = columns;
		this.items = items;
	}

	public static Builder builder(MetaModel metaModel) {
		return new Builder(metaModel);
	}

	public ReportViewModel toReportModelAndView() {
		List<List<Object>> rows = new ArrayList<>();
		for (Object item : items) {
			// Direct field access reads fields rather than getters, so a nested path such as
			// "endereco.cidade" is followed field by field.
			PropertyAccessor accessor = PropertyAccessorFactory.forDirectFieldAccess(item);
			rows.add(columns.stream().map(column -> accessor.getPropertyValue(column.getPath()))
					.collect(Collectors.toList()));
		}
		return new ReportViewModel(columns, rows);
	}

	public static final class Builder {

		private final MetaModel metaModel;

		/**
		 * Both lists default to empty, so build() works without withFields or withItems and gives
		 * a report with no columns or no rows.
		 */
		private List<Column> columns = Collections.emptyList();

		private List<?> items = Collections.emptyList();

		private Builder(MetaModel metaModel) {
			this.metaModel = metaModel;
		}

		/**
		 * fields is a comma-separated list of paths, e.g. "nome,endereco.cidade"; an unknown path or
		 * more than maximoColunas paths throw IllegalArgumentException.
		 */
		public Builder withFields(String fields, Integer maximoColunas) {
			String[] paths = fields.split(",");
			// The limit is checked before any caption lookup, so "a,b,c" with maximoColunas 2
			// throws at once; maximoColunas is unboxed here, so it must not be null.
			if (paths.length > maximoColunas) {
				throw new IllegalArgumentException(
						String.format("O relatório aceita no máximo %d colunas", maximoColunas));
			}
			columns = new ArrayList<>();
			for (String path : paths) {
				// Each path is trimmed, so "nome, endereco.cidade" gives the same columns as the
				// same text without the space.
				columns.add(new Column(path.trim(), metaModel.getCaption(path.trim())));
			}
			return this;
		}

		public Builder withItems(List<?> items) {
			this.items = items;
			return this;
		}

		public ReportViewData build() {
			return new ReportViewData(columns, items);
		}
	}
}
