package br.com.ralronex.core.common.dto.reports;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The data of one report: its parameters, its dataset and its named sub-datasets.
 */
@Getter
@AllArgsConstructor
public class ReportParams<T> {

	/**
	 * Object values let a handler place non-text parameters next to the request's strings.
	 */
	private final Map<String, Object> params;

	private final T dataset;

	private final Map<String, Object> subDataSets;
}
