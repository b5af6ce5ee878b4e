package com.ericsson.research.util;

public interface Comparator {

	// ----------------------------------------------------------------------
	// RETURN
	// ----------------------------------------------------------------------
	// -1 = o1 is smaller
	// 0 = o1 and o2 are equals
	// +1 = o2 is smaller

	public int compare(Object o1, Object o2);
}
