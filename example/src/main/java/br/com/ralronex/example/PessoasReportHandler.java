/*
 * Supplies the data of the report whose id is "pessoas". handle answers true for that id only, and
 * loadData builds the report's parameters and dataset.
 */
package br.com.ralronex.example;

import br.com.ralronex.core.common.dto.reports.ReportParams;
import br.com.ralronex.core.common.service.reports.ReportsHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

/**
 * Report "pessoas": the request's parameters, and the people as dataset.
 */
@Component
public class PessoasReportHandler implements ReportsHandler<List<Pessoa>> {

	private final PessoaRepository repository;

	public PessoasReportHandler(PessoaRepository repository) {
		this.repository = repository;
	}

	@Override
	public boolean handle(String reportId) {
		return "pessoas".equals(reportId);
	}

	@Override
	public ReportParams<List<Pessoa>> loadData(String reportId, Map<String, String> params) {
		// The request parameters are copied into a new mutable map of objects. The dataset is
		// every person, read in one unpaged query, and the map of sub-datasets is empty.
		return new ReportParams<>(new HashMap<>(params), repository.findAll(Pageable.unpaged()).getContent(), Map.of());
	}
}
