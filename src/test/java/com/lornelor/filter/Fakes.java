package com.lornelor.filter;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Test doubles of servlet interfaces for direct filter/servlet calls: a proxy that answers each method
 * by name from name/value pairs (a Function gets the arguments), else null, 0 or false.
 */
public final class Fakes {

	private Fakes() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T of(Class<T> type, Object... answers) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i + 1 < answers.length; i += 2)
			map.put((String) answers[i], answers[i + 1]);
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Object v = map.get(m.getName());
			if (v instanceof Function)
				v = ((Function<Object[], Object>) v).apply(a);
			if (v != null || !m.getReturnType().isPrimitive())
				return v;
			return m.getReturnType() == boolean.class ? (Object) false : (Object) 0;
		});
	}

	/** Answers a lookup by name (getInitParameter, getParameter, getHeader...) from name/value pairs. */
	public static Function<Object[], Object> named(String... pairs) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i + 1 < pairs.length; i += 2)
			map.put(pairs[i], pairs[i + 1]);
		return a -> map.get(a[0]);
	}
}
