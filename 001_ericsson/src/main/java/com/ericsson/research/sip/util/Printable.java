/*
 * Something that prints itself in its SIP text form.
 */
package com.ericsson.research.sip.util;

public interface Printable {

	void toStringBuffer(StringBuffer sb);
}
