package br.com.ralronex.core.json.update;

import lombok.Getter;
import lombok.Setter;

/**
 * One JSON Patch operation, e.g. {"op": "replace", "path": "/endereco/cidade", "value": "Curitiba"}.
 */
@Getter
@Setter
public class JsonUpdatePartial {

	private JsonUpdateOperation op;

	private String path;

	/**
	 * Any JSON value; it is converted to the target type when applied.
	 */
	private Object value;
}
