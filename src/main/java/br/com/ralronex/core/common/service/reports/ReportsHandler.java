/*
 * Report provider: handle tests a report id, and loadData builds that report from request
 * parameters.
 */
package br.com.ralronex.core.common.service.reports;

import br.com.ralronex.core.common.dto.reports.ReportParams;

import java.util.Map;

public interface ReportsHandler<T> {

  boolean handle(String reportId);

  ReportParams<T> loadData(String reportId, Map<String, String> params);
}
