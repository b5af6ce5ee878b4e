/*
 * Holds a Subscription-State value. ACTIVE, PENDING and TERMINATED are provided as constants, but
 * setState accepts any string.
 */
package com.ericsson.research.sip.header;

public class SubscriptionStateHeader extends Header {

	private String state;

	public static final String ACTIVE = "active";

	public static final String PENDING = "pending";

	public static final String TERMINATED = "terminated";

	public SubscriptionStateHeader() {
	}

	public SubscriptionStateHeader(String state) {
		this.setState(state);
	}

	public Header clone() {
		SubscriptionStateHeader state = new SubscriptionStateHeader();

		state.setState(this.getState());
		state.copyParameters(this);

		return state;
	}

	/**
	 * Equality looks only at the state string and ignores parameters, and a header whose state is
	 * null equals nothing, not even itself.
	 */
	public boolean equals(Object other) {
		if (other instanceof SubscriptionStateHeader) {
			if (this.getState() != null && this.getState().equals(((SubscriptionStateHeader) other).getState())) {
				return true;
			}
		}

		return false;
	}

	public String getName() {
		return "Subscription-State";
	}

	public void printValue(StringBuffer buf) {

		// Only the state is written, so parameters kept by clone do not appear here.
		buf.append(this.getState());

	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

}
