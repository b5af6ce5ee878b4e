package com.ericsson.jme.ims.util;

/**
 *Feature parameters
 */
final class FeatureParam {
	
	/** Name part of the feature parameter. The parameter name part is in the
     * form token, see rfc3261 */
	private String name;
	
	/** Value part of the feature parameter. */
	private String value;

	/**
	 * Constructor
	 * 
	 * @param feature Name=value string.
	 * 
	 */
	public FeatureParam(String feature) {
		// Only the first '=' splits name and value; with none, value stays null.
		int index = feature.indexOf('=');
		if (index == -1) {
			name = feature;
			value = null;
			return;
		}
		name = feature.substring(0, index);
		value = feature.substring(index + 1);
		// Surrounding quotes are removed so getValue returns the bare value; a one-character value
		// "\"" becomes empty.
		if (value.startsWith("\"") && value.endsWith("\""))
			value = value.length() > 1 ? value.substring(1, value.length()-1) : "";
	}
	
	/**
	 * Constructor that creates a new feature param element with the given 
	 * <tt>newName</tt> name and <tt>newValue</tt> value.
	 * @param newName the name of the new parameter.
	 * @param newValue the new parameter's value.
	 */
	public FeatureParam(String newName, String newValue) {
		// The pair is rebuilt as a string and parsed again, so a quoted newValue loses its quotes
		// and a '=' in newName moves the split.
		this(new StringBuffer().append(newName).append("=").append(newValue).toString());
	}
	
	/**
	 * Returns the name of this parameter
	 * 
	 * @return The Name : The parameter name part is in the form token, see
	 *         rfc3261
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Returns the value of this parameter
	 * 
	 * @return The value string of the parameter
	 */
	public final String getValue() {
		return value;
	}

	/**
	 * Returns string form of this parameter.
	 */
	public final String encode() {
		StringBuffer result = new StringBuffer();
		result.append(name);
		if (value != null) {
			// the value is quoted unless it is quoted already
			String val = value;
			result.append("=");
			// Values of two characters or fewer are always quoted again, so an empty value encodes
			// as name="".
			if (!(val.length() > 2 && val.startsWith("\"") && val.endsWith("\"")))
				val = new StringBuffer().append("\"").append(val).append("\"").toString();
			result.append(val);
		}
		return result.toString();
	}
	
	/**
	 * @return encoded form of this parameter.
	 */
	public final String toString() {
		return this.encode();
	}
}
