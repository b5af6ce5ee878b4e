/*
 * Holds the SIP header names used when building or reading requests and responses, as shared
 * string constants; the private constructor keeps the class from being instantiated.
 */
package com.ericsson.jme.ims.util;

/**
 * This class will contain all constants required for processing headers, while sending or receiving
 * requests or responses
 */
public final class Header {

	/**
	 * The constructor is private to prevent instances of the class from being
	 * created.
	 */
	private Header() {
	}

	/**
	 * Each value is the header name spelled as it goes into or is looked up in a message, so a
	 * change here alters every use of that constant.
	 */
	public static final String ACCEPT_CONTACT = "Accept-Contact";
	public static final String CALL_ID = "Call-ID";
	public static final String CONTACT = "Contact";
	public static final String CONTENT_DESCRIPTION = "Content-Description";
	public static final String CONTENT_DISPOSITION = "Content-Disposition";
	public static final String CONTENT_ID = "Content-ID";
	public static final String CONTENT_LENGTH = "Content-Length";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String CSEQ = "CSeq";
	public static final String ALLOW = "Allow";
	public static final String EVENT = "Event";
	public static final String EXPIRES = "Expires";
	public static final String FROM = "From";
	public static final String MIN_EXPIRES = "Min-Expires";
	/**
	 * These constant names shorten Identity to ID, but their values keep the full header names.
	 */
	public static final String P_APPLICATION_ID = "P-Application-Identity";
	public static final String P_ASSERTED_ID = "P-Asserted-Identity";
	public static final String P_ASSOCIATED_URI = "P-Associated-URI";
	public static final String P_PREFERRED_ID = "P-Preferred-Identity";
	public static final String PRIVACY = "Privacy";
	public static final String REFER_TO = "Refer-To";
	public static final String ROUTE = "Route";
	public static final String SIP_IF_MATCH = "SIP-if-Match";
	public static final String SIP_ETAG = "Sip-Etag";
	public static final String SUBSCRIPTION_STATE = "Subscription-State";
	public static final String TO = "To";
	public static final String USER_AGENT = "User-Agent";
}
