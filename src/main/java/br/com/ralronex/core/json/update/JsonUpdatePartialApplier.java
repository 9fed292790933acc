/*
 * Applies JSON Patch operations in order, directly on the given entity, and uses MetaModel to find
 * each field's declared type so that raw JSON values can be converted before they are set. Each
 * path is split at "/". Steps before the last are followed by list index or by direct field
 * access, and the last step acts on either a list element or a field. Because changes land on the
 * object itself, an operation that throws leaves the earlier operations applied.
 */
package br.com.ralronex.core.json.update;

import br.com.ralronex.core.metamodel.MetaModel;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.PropertyAccessor;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.stereotype.Component;

/**
 * Applies JSON Patch operations to an entity's fields; the path is a JSON pointer such as
 * "/endereco/cidade", "/itens/2" or "/itens/-" (append).
 */
@Component
public class JsonUpdatePartialApplier {

	private static final String APPEND = "-";

	private final ObjectMapper objectMapper;

	public JsonUpdatePartialApplier(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	public <T> T apply(T entity, MetaModel metaModel, List<JsonUpdatePartial> updates) {
		updates.forEach(update -> apply(entity, metaModel, update));
		return entity;
	}

	@SuppressWarnings("unchecked")
	private void apply(Object entity, MetaModel metaModel, JsonUpdatePartial update) {
		// The leading "/" is dropped before splitting, so "/endereco/cidade" gives ["endereco",
		// "cidade"].
		String[] names = update.getPath().substring(1).split("/");
		Object target = entity;
		MetaModel model = metaModel;
		// Walks every name except the last. For "/itens/2/nome" it reads field itens, then element
		// 2 of that list, and ends with the element as target and "nome" as the name.
		for (int i = 0; i < names.length - 1; i++) {
			if (target instanceof List) {
				// A list step leaves model unchanged, because the list field's MetaModel already
				// lists its element class's fields.
				target = ((List<Object>) target).get(Integer.parseInt(names[i]));
			} else {
				model = model.byPath(names[i]);
				// Direct field access reads the field itself, not a getter.
				target = PropertyAccessorFactory.forDirectFieldAccess(target).getPropertyValue(names[i]);
			}
		}
		String name = names[names.length - 1];
		// Under a list, the last name is an index or "-", and applyToList handles it.
		if (target instanceof List) {
			applyToList((List<Object>) target, model, update, name);
			return;
		}
		PropertyAccessor accessor = PropertyAccessorFactory.forDirectFieldAccess(target);
		// add and replace both set the field, converting the value to the field's declared type.
		if (update.getOp() != JsonUpdateOperation.REMOVE) {
			accessor.setPropertyValue(name, convert(update.getValue(), model.byPath(name)));
		} else if (accessor.getPropertyValue(name) instanceof Collection) {
			((Collection<?>) accessor.getPropertyValue(name)).clear();
		} else {
			// A collection is cleared in place, keeping its instance; any other field is set to
			// null.
			accessor.setPropertyValue(name, null);
		}
	}

	private void applyToList(List<Object> list, MetaModel model, JsonUpdatePartial update, String name) {
		// "-" means the current size, so an add appends; on a list of three elements, "/itens/-"
		// inserts at index 3. An index out of range makes the list throw
		// IndexOutOfBoundsException.
		int index = APPEND.equals(name) ? list.size() : Integer.parseInt(name);
		// The value is converted to the element class for every operation; for remove a null value
		// converts to null.
		Object value = objectMapper.convertValue(update.getValue(), model.getElementClazz());
		if (update.getOp() == JsonUpdateOperation.ADD) {
			list.add(index, value);
		} else if (update.getOp() == JsonUpdateOperation.REPLACE) {
			list.set(index, value);
		} else {
			// index is an int, so the element is removed by position and not by equality.
			list.remove(index);
		}
	}

	@SuppressWarnings("unchecked")
	private Object convert(Object value, MetaModel field) {
		// For a collection field the JavaType keeps the element class, so a JSON array of objects
		// becomes element instances rather than maps.
		JavaType type = Collection.class.isAssignableFrom(field.getClazz())
				? objectMapper.getTypeFactory().constructCollectionType(field.getClazz(), field.getElementClazz())
				: objectMapper.constructType(field.getClazz());
		return objectMapper.convertValue(value, type);
	}
}
