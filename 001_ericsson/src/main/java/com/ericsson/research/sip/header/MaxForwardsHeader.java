/*
 * Holds the hop limit of a Max-Forwards header as an int and prints it in decimal, so 70 prints as
 * 70. clone copies the number and the parameters.
 */
package com.ericsson.research.sip.header;

/**
 * Represents Max-Forwards header.
 * 
 * Ex: Max-Forwards: 70
 * 
 */

public class MaxForwardsHeader extends Header {

	/**
	 * Left at 0 by the no-argument constructor.
	 */
	private int number;

	/**
	 * Constructor
	 */
	public MaxForwardsHeader() {
	}

	/**
	 * Constructs Max-Forwards header from an int.
	 * 
	 * @param number
	 *            Maximum of forwards
	 */
	public MaxForwardsHeader(final int number) {
		this.setNumber(number);
	}

	/**
	 * Creates a copy of the header
	 */
	public Header clone() {
		final MaxForwardsHeader out = new MaxForwardsHeader();

		out.setNumber(this.getNumber());

		out.copyParameters(this);

		return out;
	}

	/**
	 * The name of this header
	 */
	public String getName() {
		return "Max-Forwards";
	}

	/**
	 * Prints this header
	 */
	public void printValue(final StringBuffer sb) {
		// The stored value is printed as it is; nothing here decrements it.
		sb.append(this.getNumber());
	}

	public int getNumber() {
		return this.number;
	}

	public void setNumber(final int number) {
		this.number = number;
	}
}
