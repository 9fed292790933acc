package br.com.ralronex.core.json.update;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The JSON Patch operations applied by {@link JsonUpdatePartialApplier}.
 */
public enum JsonUpdateOperation {
	/**
	 * Lower-case names, as JSON Patch writes them; only these three operations are listed.
	 */
	@JsonProperty("add")
	ADD,
	@JsonProperty("remove")
	REMOVE,
	@JsonProperty("replace")
	REPLACE
}
