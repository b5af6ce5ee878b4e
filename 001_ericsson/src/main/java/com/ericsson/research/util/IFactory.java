/*
 * Declares one call that creates an object from a class name string.
 */
package com.ericsson.research.util;

public interface IFactory {
	public Object create(String classname);
}
