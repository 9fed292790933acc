/*
 * Serves GET /api/reports/{reportId}. It picks the first registered ReportsHandler that accepts
 * the id and asks it to load the report with all query parameters. The response holds the loaded
 * parameters, plus the main and sub datasets as JSON strings. Parameter values go through
 * ReportParamsResult, which drops nulls, records each value's canonical class name and turns
 * ByteArrayInputStream values into Base64 text. With no handlers, or none that matches, the
 * response is 404.
 */
package br.com.ralronex.core.common.resource.reports;

import br.com.ralronex.core.common.dto.reports.ReportParams;
import br.com.ralronex.core.common.service.reports.ReportsHandler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Lombok;
import lombok.SneakyThrows;
import lombok.ToString;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/reports")
@AllArgsConstructor
public class ReportsResource {

  /**
   * Empty when no ReportsHandler beans exist, so the controller still starts. Handlers are tried
   * in list order and the first match wins.
   */
  private final Optional<List<ReportsHandler<?>>> listReportsHandler;
  private final ObjectMapper objectMapper;

  /**
   * Rethrows Jackson's checked exception unchecked and unwrapped, so a serialization failure
   * leaves the request as the original exception.
   */
  private String serialize(Object object) {
    try {
      return objectMapper.writeValueAsString(object);
    } catch (Throwable cause) {
      throw Lombok.sneakyThrow(cause);
    }
  }

  @GetMapping("/{reportId}")
  ResponseEntity<ReportParamsResult> get(@PathVariable("reportId") String reportId,
      @RequestParam Map<String, String> params) {
    if (listReportsHandler.isPresent()) {
      Optional<ReportsHandler<?>> handler = listReportsHandler.get().stream()
          .filter((h) -> h.handle(reportId))
          .findFirst();
      if (handler.isPresent()) {
        ReportParams<?> loadData = handler.get().loadData(reportId, params);
        // The main dataset becomes one JSON string. Each sub dataset is serialized on its own,
        // giving a map from the same keys to JSON strings.
        return ResponseEntity.ok(new ReportParamsResult(loadData.getParams(),
            serialize(loadData.getDataset()),
            loadData.getSubDataSets().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> serialize(entry.getValue())))
        ));
      }
    }
    return ResponseEntity.notFound().build();
  }

  @AllArgsConstructor
  @Getter
  @ToString
  private static final class ReportParamResult {

    private final Object value;
    private final String clazz;
  }

  @ToString
  @Getter
  public static final class ReportParamsResult {

    private final Map<String, ReportParamResult> params = new HashMap<>();
    private final String jsonData;
    private final Map<String, String> subDataSets;

    /**
     * Looked up by exact canonical class name, so only java.io.ByteArrayInputStream itself
     * matches, not subclasses. Values of any other type pass through transform unchanged.
     */
    private static final Map<String, Function<Object, String>> TRANSFORMATIONS = new HashMap<>();

    static {
      TRANSFORMATIONS.put(ByteArrayInputStream.class.getCanonicalName(),
          value -> Base64.getEncoder()
              .encodeToString(byteArrayToByte((ByteArrayInputStream) value)));
    }

    @SneakyThrows
    private static byte[] byteArrayToByte(ByteArrayInputStream value) {
      // For a ByteArrayInputStream, available() is the count of unread bytes, so the array holds
      // the rest of the stream and reading consumes it. Example: bytes 1,2,3 give a 3-byte array,
      // which Base64 encodes to AQID.
      byte[] array = new byte[value.available()];
      value.read(array);
      return array;
    }

    ReportParamsResult(Map<String, Object> params, String jsonData,
        Map<String, String> subDataSets) {
      this.jsonData = jsonData;
      this.subDataSets = subDataSets;
      addParams(params);
    }

    private void addParams(Map<String, Object> params) {
      for (Map.Entry<String, Object> entry : params.entrySet()) {
        // Null values are skipped, so their keys are missing from the result rather than mapped to
        // null. clazz names the original type, before transform.
        if (!Objects.isNull(entry.getValue())) {
          this.params.put(entry.getKey(),
              new ReportParamResult(transform(entry.getValue()),
                  entry.getValue().getClass().getCanonicalName()));
        }
      }
    }

    private Object transform(Object value) {
      String className = value.getClass().getCanonicalName();
      if (TRANSFORMATIONS.containsKey(className)) {
        return TRANSFORMATIONS.get(className).apply(value);
      }
      return value;
    }
  }
}
