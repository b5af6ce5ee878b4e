/*
 * Base of headers, URIs, contacts and Via hops: named parameters kept in the order they were set.
 * A null value is a flag such as ";lr", printed without "=".
 */
package com.ericsson.research.sip.util;

import java.util.Vector;

public abstract class Parameterable {

	private final Vector names = new Vector();

	private final Vector values = new Vector();

	public String getParameter(String name) {
		int i = this.names.indexOf(name);
		return i < 0 ? null : (String) this.values.elementAt(i);
	}

	public String getParameter(String name, String def) {
		String value = getParameter(name);
		return value == null ? def : value;
	}

	public void setParameter(String name, String value) {
		int i = this.names.indexOf(name);
		if (i < 0) {
			this.names.addElement(name);
			this.values.addElement(value);
		} else {
			this.values.setElementAt(value, i);
		}
	}

	public void removeParameter(String name) {
		int i = this.names.indexOf(name);
		if (i >= 0) {
			this.names.removeElementAt(i);
			this.values.removeElementAt(i);
		}
	}

	public void removeParameters() {
		this.names.removeAllElements();
		this.values.removeAllElements();
	}

	/** The names in order, or null when there are none. */
	public String[] getParameterNames() {
		if (this.names.isEmpty())
			return null;
		String[] result = new String[this.names.size()];
		this.names.copyInto(result);
		return result;
	}

	/** Adds the other's parameters to these, in its order. */
	public void copyParameters(Parameterable other) {
		for (int i = 0; i < other.names.size(); i++)
			setParameter((String) other.names.elementAt(i), (String) other.values.elementAt(i));
	}

	public void printParameters(StringBuffer sb) {
		for (int i = 0; i < this.names.size(); i++) {
			sb.append(';').append(this.names.elementAt(i));
			if (this.values.elementAt(i) != null)
				sb.append('=').append(this.values.elementAt(i));
		}
	}
}
