/*
 * Reuses all of ToHeader's address handling, cloning and printing, and changes only the header
 * name.
 */
package com.ericsson.research.sip.header;

public class ReferToHeader extends ToHeader {
	
	public String getName() {
		return "Refer-To";
	}

}
