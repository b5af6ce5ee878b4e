/*
 * Holds one static table, shared by all callers, that maps a byte type code to its registered
 * IFactory.
 */
package com.ericsson.research.util;

import java.util.Hashtable;

public class FactoryRegistry {
	public static final byte VIEW_FACTORY = 1;
	public static final byte CONTROLLER_FACTORY = 2;
	public static final byte MODEL_FACTORY = 3;

	private static Hashtable factories = new Hashtable();

	public static void putFactory(byte type, IFactory factory) {
		// Registering again under the same code replaces the earlier factory; unregistered codes
		// make getFactory return null.
		factories.put(new Byte(type), factory);
	}

	public static IFactory getFactory(byte type) {
		return (IFactory) factories.get(new Byte(type));
	}
}
