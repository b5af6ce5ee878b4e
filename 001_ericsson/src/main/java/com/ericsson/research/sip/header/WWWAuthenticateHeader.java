/*
 * Builds a Digest challenge from the realm, nonce, opaque and algorithm kept by AuthHeader, plus
 * its own domain, qop list and stale flag. clone goes through copyInto, which copies these fields
 * and the parameters and then hands the copy to copyAuthFields for the inherited ones.
 */
package com.ericsson.research.sip.header;

import java.util.Vector;

public class WWWAuthenticateHeader extends AuthHeader {
	private String domain;

	private Vector qopValues;

	private boolean stale;

	public WWWAuthenticateHeader() {
		qopValues = new Vector();
	}

	protected final WWWAuthenticateHeader copyInto(WWWAuthenticateHeader copy) {

		copy.setDomain(this.getDomain());

		// Each qop value is added to the copy's own Vector, so the two lists can change
		// independently while still sharing the elements.
		for (int q = 0; q < qopValues.size(); q++)
			copy.qopValues.addElement(qopValues.elementAt(q));

		copy.setStale(this.isStale());

		copy.copyParameters(this);

		copy = (WWWAuthenticateHeader) super.copyAuthFields(copy);

		return copy;
	}

	public Header clone() {
		return this.copyInto(new WWWAuthenticateHeader());
	}

	public String getName() {
		return "WWW-Authenticate";
	}

	public void printValue(StringBuffer out) {
		StringBuffer buf = new StringBuffer();
		buf.append("Digest");
		buf.append(" ");

		if (getRealm() != null) {
			buf.append("realm");
			buf.append("=");
			buf.append("\"");
			buf.append(getRealm());
			buf.append("\"");
		}

		if (getDomain() != null) {
			// buf holds only this value: the seven characters of "Digest " keep the first field
			// free of a comma, and every later field gets a leading comma.
			if (buf.length() > 7) buf.append(",");
			buf.append("domain");
			buf.append("=");
			buf.append("\"");
			buf.append(getDomain());
			buf.append("\"");
		}

		if (getQopValues().size() > 0) {
			if (buf.length() > 7) buf.append(",");

			buf.append("qop");
			buf.append("=");
			buf.append("\"");
			for (int i = 0; i < getQopValues().size(); i++) {
				// All values are joined inside one quoted string, so auth and auth-int give
				// qop="auth,auth-int".
				buf.append(getQopValues().elementAt(i) + (i < getQopValues().size() - 1 ? "," : ""));
			}
			buf.append("\"");
		}

		if (getNonce() != null) {
			if (buf.length() > 7) buf.append(",");

			buf.append("nonce");
			buf.append("=");
			buf.append("\"");
			buf.append(getNonce());
			buf.append("\"");
		}

		if (getOpaque() != null) {
			if (buf.length() > 7) buf.append(",");

			buf.append("opaque");
			buf.append("=");
			buf.append("\"");
			buf.append(getOpaque());
			buf.append("\"");
		}

		// stale is always written, whether true or false, and the algorithm after it is not
		// quoted.
		if (buf.length() > 7) buf.append(",");

		buf.append("stale");
		buf.append("=");
		buf.append(new Boolean(isStale()).toString());

		if (getAlgorithm() != null) {
			if (buf.length() > 7) buf.append(",");
			buf.append("algorithm");
			buf.append("=");
			buf.append(getAlgorithm());
		}
		out.append(buf);
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public Vector getQopValues() {
		return qopValues;
	}

	public void addQopValue(String qopValue) {
		qopValues.addElement(qopValue);
	}

	public boolean isStale() {
		return stale;
	}

	public void setStale(boolean stale) {
		this.stale = stale;
	}
}
