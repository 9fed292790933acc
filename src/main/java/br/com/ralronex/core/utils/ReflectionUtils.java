package br.com.ralronex.core.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	public static <T> Class<T> getClassParameterizedType(Class<?> clazz) {
		return getClassParameterizedType(clazz, 0);
	}

	/**
	 * The class given as type argument number index of the nearest generic superclass, walking up
	 * past subclasses such as Spring's proxies.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> getClassParameterizedType(Class<?> clazz, int index) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			if (c.getGenericSuperclass() instanceof ParameterizedType) {
				// index must be within the type arguments, or ArrayIndexOutOfBoundsException is
				// thrown.
				Type type = ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[index];
				// A parameterized argument such as List<String> yields List.
				return (Class<T>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
			}
		}
		// Reached only when no class up the chain has a parameterized superclass.
		throw new IllegalArgumentException(clazz.getName() + " não tem superclasse parametrizada");
	}
}
