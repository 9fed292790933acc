/*
 * Static helpers that turn validation results and duplicate-record lists into the framework's
 * exceptions, logging the details before throwing.
 */
package br.com.ralronex.core.service.support;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.exception.DuplicateRecordException;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.validation.EloViolation;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Auxiliar para lançar erros de servico criado com template crudService.
 *
 */
public final class CrudServiceException {

  private static final Logger LOG = LoggerFactory.getLogger(CrudServiceException.class);

  private CrudServiceException() {
  }

  public static void throwExceptionViolations(List<EloViolation> listViolations) {
    // An empty list returns without effect; otherwise the count and each violation, indented by
    // two spaces, are logged at info before one EloValidationException carries the whole list.
    if (!listViolations.isEmpty()) {
      LOG.info("{} violações detectadas:", listViolations.size());
      listViolations.forEach(violation ->
          LOG.info("{}{}", StringUtils.repeat(' ', 2), violation.toString()));
      throw new EloValidationException("Validação", listViolations);
    }
  }

  /**
   * Always throws, even for an empty list, which gives the singular message with empty braces;
   * entities with ids 3 and 7 give the plural message ending Ids :{3,7}.
   */
  public static <T extends EloEntity<?>> void throwDuplicateRecordException(List<T> list) {
    StringBuilder builder = new StringBuilder();
    for (T entityDuplicate : list) {
      if (builder.length() > 0) {
        builder.append(',');
      }
      builder.append(entityDuplicate.getId().toString());
    }
    String exceptMessage = null;
    if (list.size() > 1) {
      exceptMessage = String.format("Já existem cadastros para esses dados. Ids :{%s}",
          builder.toString());
    } else {
      exceptMessage = String.format("Já existe um cadastro para esses dados. Id :{%s}",
          builder.toString());
    }
    LOG.debug("Registros duplicados:" + list);
    throw new DuplicateRecordException(exceptMessage);
  }
}
