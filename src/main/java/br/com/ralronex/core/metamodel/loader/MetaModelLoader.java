/*
 * Builds MetaModel descriptions one level deep by reflection. A class or field gets one child for
 * each instance field declared on its element class and on that class's superclasses, and the
 * children have no fields of their own. MetaModel.byPath calls newMetaModel again to expand the
 * next level only when a path goes deeper.
 */
package br.com.ralronex.core.metamodel.loader;

import br.com.ralronex.core.metamodel.MetaModel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Builds MetaModels by reflection over the fields of a class and its superclasses.
 */
public final class MetaModelLoader {

	private MetaModelLoader() {
	}

	public static MetaModel newMetaModel(Class<?> clazz) {
		// For a top-level class, the name is the simple name, and both the type and the element
		// type are the class itself.
		return newMetaModel(clazz.getSimpleName(), clazz, clazz);
	}

	/**
	 * A field's MetaModel: its caption is its name, and its fields are those of elementClazz.
	 */
	public static MetaModel newMetaModel(String name, Class<?> clazz, Class<?> elementClazz) {
		List<MetaModel> fields = new ArrayList<>();
		// Primitives, arrays, enums and java.* types get no fields, so a String or LocalDate field
		// ends a path.
		if (hasFields(elementClazz)) {
			// Goes from the subclass up, so its own fields come before inherited ones. A
			// superclass field with the same name is listed too, and byPath takes the first match.
			for (Class<?> c = elementClazz; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
						fields.add(new MetaModel(field.getName(), field.getName(), field.getType(), elementType(field),
								Collections.emptyList()));
					}
				}
			}
		}
		// The caption is the plain name; nothing here translates it.
		return new MetaModel(name, name, clazz, elementClazz, fields);
	}

	private static boolean hasFields(Class<?> clazz) {
		return !clazz.isPrimitive() && !clazz.isArray() && !clazz.isEnum() && !clazz.getName().startsWith("java.");
	}

	private static Class<?> elementType(Field field) {
		Type type = field.getGenericType();
		// For a collection with a concrete type argument, such as List<String>, the element type
		// is String. A raw type, a wildcard or a type variable falls back to the field's own type.
		if (Collection.class.isAssignableFrom(field.getType()) && type instanceof ParameterizedType) {
			Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
			if (element instanceof Class) {
				return (Class<?>) element;
			}
		}
		return field.getType();
	}
}
