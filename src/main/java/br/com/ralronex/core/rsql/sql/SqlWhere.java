/*
 * Holds an SQL condition text with the named parameter values it binds; comparisons build one with
 * of and withParam, and addLogical joins several into one parenthesised condition carrying all
 * their parameters.
 */
package br.com.ralronex.core.rsql.sql;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.ToString;

/**
 * Representa condição para query Sql.
 *
 */
@Getter
@ToString
public class SqlWhere {

  private final String where;
  private final Map<String, Object> params;

  public SqlWhere(String where) {
    this.params = new HashMap<>();
    this.where = where;
  }

  private void addAllParams(Map<String, Object> param) {
    params.putAll(param);
  }

  public static SqlWhere of(String where) {
    return new SqlWhere(where);
  }

  public static SqlWhere ofWithParams(String where, List<Map<String, Object>> params) {
    SqlWhere sqlWhere = new SqlWhere(where);
    params.forEach(sqlWhere::addAllParams);
    return sqlWhere;
  }

  /**
   * Mutates this instance and returns it, so calls can be chained.
   */
  public SqlWhere withParam(String paramName, Object param) {
    this.params.put(paramName, param);
    return this;
  }

  /**
   * Children a = (:a_1) and b = (:b_2) with " and " give (a = (:a_1) and b = (:b_2)); maps merge
   * in order, so a repeated name keeps the last child's value, and an empty list yields ().
   */
  public static SqlWhere addLogical(List<SqlWhere> children, String operator) {
    return SqlWhere.ofWithParams(String.format("(%s)",
        String.join(operator, children.stream().map(SqlWhere::getWhere)
            .collect(Collectors.toList()))), children.stream().map(SqlWhere::getParams)
        .collect(Collectors.toList()));
  }


}
