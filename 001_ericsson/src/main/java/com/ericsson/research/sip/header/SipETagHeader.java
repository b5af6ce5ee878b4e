/*
 * Carries a single entity tag string and prints it as the whole header value.
 */
package com.ericsson.research.sip.header;

public class SipETagHeader extends Header {
	
	private String entityTag = null;
	
	public SipETagHeader() {
	}
	
	public Header clone() {
		SipETagHeader tag = new SipETagHeader();
		// Only the tag is set on the copy.
		tag.setEntityTag(this.entityTag);
		return tag;
	}
	
	public String getName() {
		return "Sip-Etag";
	}
	
	public void printValue(StringBuffer buf) {
		buf.append(entityTag);
	}

	public void setEntityTag(String entityTag) {
		this.entityTag = entityTag;
	}
	
	public String getEntityTag() {
		return this.entityTag;
	}
}
