package br.com.ralronex.core.rsql;

import com.github.tennaito.rsql.misc.Mapper;

/**
 * The application's translation of RSQL selectors to entity properties:
 * translate(String selector, Class<?> type).
 */
public interface RsqlMapper extends Mapper {
}
