package br.com.ralronex.core.metamodel;

import br.com.ralronex.core.metamodel.loader.MetaModelLoader;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Description of one class or one field: name, caption and Java type, with the fields of its class
 * one level deep.
 */
@Getter
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class MetaModel {

	private final String name;

	private final String caption;

	@JsonIgnore
	private final Class<?> clazz;

	/**
	 * The element type of a collection field, else the field's own type; a path walks through it.
	 */
	@JsonIgnore
	private final Class<?> elementClazz;

	/**
	 * One level deep: each field's own fields are empty until byPath rebuilds it.
	 */
	private final List<MetaModel> fields;

	@SuppressWarnings("unchecked")
	public <T> Class<T> getClazz() {
		return (Class<T>) clazz;
	}

	public String getType() {
		return clazz.getSimpleName();
	}

	/**
	 * The field at the dotted path, e.g. "endereco.cidade"; indexes such as "itens[0]" are skipped.
	 */
	public MetaModel byPath(String path) {
		MetaModel current = this;
		// Brackets are dropped first, so "itens[0].nome" is read as "itens.nome".
		for (String name : path.replaceAll("\\[[^]]*]", "").split("\\.")) {
			if (!name.isEmpty()) {
				MetaModel field = current.fields.stream().filter(f -> f.getName().equals(name)).findFirst()
						.orElseThrow(() -> new IllegalArgumentException(
								String.format("Campo '%s' não encontrado em %s", path, this.name)));
				// Rebuilt from the field's types so that the next name is searched among the
				// fields of its element class.
				current = MetaModelLoader.newMetaModel(field.getName(), field.getClazz(), field.getElementClazz());
			}
		}
		// An empty path returns this model itself.
		return current;
	}

	public String getCaption(String path) {
		return byPath(path).getCaption();
	}
}
