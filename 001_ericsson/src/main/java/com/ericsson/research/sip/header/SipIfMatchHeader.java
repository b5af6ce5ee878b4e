/*
 * Carries the entity tag for the Sip-If-Match header, which can be set at construction or later,
 * and prints it as the entire header value.
 */
package com.ericsson.research.sip.header;

public class SipIfMatchHeader extends Header {
	
	private String entityTag = null;
	
	public SipIfMatchHeader() {
	}
	
	public SipIfMatchHeader(String entityTag) {
		this.entityTag = entityTag;
	}
	
	public Header clone() {
		SipIfMatchHeader tag = new SipIfMatchHeader();
		tag.setEntityTag(this.entityTag);
		return tag;
	}
	
	public String getName() {
		return "Sip-If-Match";
	}
	
	public void printValue(StringBuffer buf) {
		// StringBuffer appends a null tag as the text null.
		buf.append(entityTag);
	}

	public void setEntityTag(String entityTag) {
		this.entityTag = entityTag;
	}
	
	public String getEntityTag() {
		return this.entityTag;
	}
}
