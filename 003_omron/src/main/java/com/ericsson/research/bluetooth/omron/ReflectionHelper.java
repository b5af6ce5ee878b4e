/*
 * Finds and calls a public method by name, for methods that the library at hand may lack:
 * hidden Android methods (BluetoothDevice.createBond) and those of BlueCove's Android port alone
 * (BlueCoveImpl.setConfigObject). A Class as target stands for its static methods.
 */
package com.ericsson.research.bluetooth.omron;

import java.lang.reflect.Method;

public class ReflectionHelper {

	/**
	 * The public method of type with that name taking args arguments, or null when it has none.
	 */
	public static Method find(Class<?> type, String method, int args) {
		for (Method m : type.getMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Invokes the public method of that name taking args.length arguments on target and returns
	 * its result; throws when there is no such method or the call fails.
	 */
	public static Object invoke(Object target, String method, Object[] args) {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		Method m = find(type, method, args.length);
		if (m == null) {
			throw new IllegalArgumentException("No method " + type.getName() + "." + method);
		}
		try {
			return m.invoke(target, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(type.getName() + "." + method + " failed", e);
		}
	}
}
