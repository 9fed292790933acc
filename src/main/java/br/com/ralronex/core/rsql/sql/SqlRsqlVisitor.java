/*
 * Translates a parsed RSQL tree into an SQL where fragment with named parameters. And and or nodes
 * recurse through accept on each child and merge the results with SqlWhere.addLogical, while each
 * comparison becomes one condition with its own bind parameter. The metamodel gives the selector's
 * Java type so the argument parser can convert the text arguments, and a per-instance counter
 * keeps parameter names distinct across the tree, so the children's parameter maps merge without
 * collisions.
 */
package br.com.ralronex.core.rsql.sql;

import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.rsql.RsqlEloArgumentParser;

import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.OrNode;
import cz.jirutka.rsql.parser.ast.RSQLOperators;
import cz.jirutka.rsql.parser.ast.RSQLVisitor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

/**
 * Tradutor para where em SQL proveniente de filtro feito em Rsql
 *
 */
@AllArgsConstructor
public class SqlRsqlVisitor implements RSQLVisitor<SqlWhere, Void> {

  private static final String ASTERISCO = "*";
  private static final String OPERATOR_AND = " and ";
  private static final String OPERATOR_OR = " or ";
  /**
   * Counts for the life of this visitor; reusing one instance for another tree keeps counting from
   * where it stopped, so names stay unique but do not restart at 1.
   */
  private final AtomicInteger paramId = new AtomicInteger(0);
  /**
   * Maps RSQL operator symbols to SQL operators; only these eight operators have a translation.
   */
  private static final Map<String, String> SYMBOLS_TRANSLATOR = new HashMap<>();
  private final RsqlEloArgumentParser rsqlEloArgumentParser;
  private final MetaModel metaModel;


  static {
    SYMBOLS_TRANSLATOR.put(RSQLOperators.EQUAL.getSymbol(), "=");
    SYMBOLS_TRANSLATOR.put(RSQLOperators.NOT_EQUAL.getSymbol(), "!=");
    SYMBOLS_TRANSLATOR.put(RSQLOperators.LESS_THAN.getSymbol(), "<");
    SYMBOLS_TRANSLATOR.put(RSQLOperators.LESS_THAN_OR_EQUAL.getSymbol(), "<=");
    SYMBOLS_TRANSLATOR.put(RSQLOperators.GREATER_THAN.getSymbol(), ">");
    SYMBOLS_TRANSLATOR.put(RSQLOperators.GREATER_THAN_OR_EQUAL.getSymbol(), ">=");
    SYMBOLS_TRANSLATOR.put(RSQLOperators.IN.getSymbol(), "in");
    SYMBOLS_TRANSLATOR.put(RSQLOperators.NOT_IN.getSymbol(), "not in");
  }

  @Override
  public SqlWhere visit(AndNode node, Void param) {
    return SqlWhere.addLogical(node.getChildren().stream().map(this::translateLogical)
        .collect(Collectors.toList()), OPERATOR_AND);
  }

  private SqlWhere translateLogical(Node node) {
    return node.accept(this);
  }

  @SneakyThrows
  private SqlWhere translateComparison(ComparisonNode node) {
    MetaModel field = metaModel.byPath(node.getSelector());
    List<Object> value = rsqlEloArgumentParser.parse(node.getArguments(), field.getClazz());
    String symbol = SYMBOLS_TRANSLATOR.get(node.getOperator().getSymbol());
    // Single-valued operators use only the first converted argument; for an enum field it is
    // replaced by the result of the constant's public getValue method, found by reflection.
    Object valueWhenNotIn = value.get(0);
    if (field.getClazz().isEnum()) {
      Method method = valueWhenNotIn.getClass().getMethod("getValue");
      valueWhenNotIn = method.invoke(valueWhenNotIn);
    }
    // An equality on a string with a leading or trailing asterisk becomes a like: name==*abc binds
    // %abc and name==abc* binds abc%; only the first and last characters are replaced, so inner
    // asterisks stay.
    if (symbol.equals(SYMBOLS_TRANSLATOR.get("==")) &&
        valueWhenNotIn.getClass().equals(String.class)
        && (valueWhenNotIn.toString().startsWith(ASTERISCO)
            || valueWhenNotIn.toString().endsWith(ASTERISCO))) {
      valueWhenNotIn = valueWhenNotIn.toString().replaceAll("^(\\*)", "\\%")
          .replaceAll("[*]$", "\\%");
      symbol = "like";
    }
    // The name joins the selector and the next counter value, so the first comparison on status
    // gets status_1.
    String paramName = String.format("%s_%d",
        node.getSelector(), paramId.addAndGet(1));
    // In and not in bind the whole converted list as one parameter, with enum items mapped through
    // getValue.
    if (node.getOperator().isMultiValue()) {
      List<Object> values = new ArrayList<>();
      for (Object item : value) {
        values.add(field.getClazz().isEnum() ? item.getClass().getMethod("getValue").invoke(item) : item);
      }
      return SqlWhere.of(String.format("%s %s (:%s)", node.getSelector(), symbol, paramName))
          .withParam(paramName, values);
    }
    // Strings compare case-insensitively by lowering both the column and the value, the value with
    // the default locale.
    if (valueWhenNotIn.getClass().equals(String.class)) {
      return SqlWhere.of(String.format("lower(%s) %s (:%s)", node.getSelector(),
          symbol, paramName))
          .withParam(paramName, ((String) valueWhenNotIn).toLowerCase(Locale.getDefault()));
    }
    return SqlWhere.of(String.format("%s %s (:%s)", node.getSelector(),
        symbol, paramName))
        .withParam(paramName, valueWhenNotIn);
  }

  @Override
  public SqlWhere visit(OrNode node, Void param) {
    return SqlWhere.addLogical(node.getChildren().stream().map(this::translateLogical)
        .collect(Collectors.toList()), OPERATOR_OR);
  }

  @Override
  public SqlWhere visit(ComparisonNode node, Void param) {
    return translateComparison(node);
  }

}
