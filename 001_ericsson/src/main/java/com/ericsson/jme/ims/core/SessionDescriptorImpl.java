/*
 * Holds the session-level fields of an SDP description and writes them out as SDP text in
 * createSdp. A descriptor is built from parsed SDP, built fresh for a locally started session or
 * with no session, or copied from another descriptor for a new session. Name, info and the public
 * attribute calls check their arguments and the session state. addAttributeInternal, which
 * lip-sync groups also use, checks only validity and skips duplicates. increaseSessionVersion
 * keeps the origin version growing between changes.
 */
package com.ericsson.jme.ims.core;

import com.ericsson.jme.ims.util.StringUtil;
import com.ericsson.jme.ims.util.sdp.SDPParser;

import java.util.Date;
import java.util.Vector;

import javay.microedition.ims.core.Session;
import javay.microedition.ims.core.SessionDescriptor;
import javay.microedition.sip.SipAddress;

/**
 * Session-level SDP fields plus attributes; edits are allowed only while the session is null or in
 * STATE_INITIATED.
 */
public class SessionDescriptorImpl implements SessionDescriptor {

	private String protocolVersion;
	private String originUserName;
	private String sessionId;
	/**
	 * Origin version, in seconds since the NTP epoch for new descriptors, and only ever raised by
	 * increaseSessionVersion.
	 */
	private long   sessionVersion;
	private String netType;
	private String addressType;
	private String localHostAddress;
	private String sessionName;
	private String sessionInfo;
	/**
	 * Attribute values without the leading "a=", kept in insertion order and free of duplicates
	 * when added through the add methods.
	 */
	private Vector attributes;
	/**
	 * May be null, in which case every edit is allowed.
	 */
	private Session session;

	/**
	 * Takes every field from the parsed SDP except the origin address, which is replaced by the
	 * given local address.
	 */
	public SessionDescriptorImpl(Session ses, SDPParser sdpParser, String localAddress) {
		this.session         = ses;
		originUserName       = sdpParser.getSessionOriginUserName();
		sessionId            = sdpParser.getSessionId();
		sessionVersion       = sdpParser.getSessionVersion();
		netType              = sdpParser.getSessionOriginNetType();
		addressType          = sdpParser.getSessionOriginAddressType();
		localHostAddress     = localAddress;
		protocolVersion      = sdpParser.getSdpProtocolVersion();
		sessionName          = sdpParser.getSessionName();
		sessionInfo          = sdpParser.getSessionInfo();
		attributes           = sdpParser.getSessionAttributes();
	}

	/** 
	* Constructor for a UA originated session. 
	* 
	* @param ses the IMS session
	* @param user a user name
	* @param localhost the local host
	*/
	public SessionDescriptorImpl(Session ses, String user, String localhost) {
		session             = ses;
		// Only the user part of the SIP address goes into the origin line. Id and version each
		// read the clock separately, so they can differ by one if a second boundary passes between
		// them.
		originUserName      = new SipAddress(user).getUser();
		sessionId           = Long.toString(currentNtpTimestamp());
		sessionVersion      = currentNtpTimestamp();
		netType             = "IN";
		addressType         = "IP4";
		localHostAddress    = localhost;
		protocolVersion     = "0";
		sessionName         = null;
		sessionInfo         = null;
		attributes          = new Vector();
	}

	/** Constructor for a descriptor without a session.
	* @param user
	* @param localhost
	*/
	public SessionDescriptorImpl(String user, String localhost) {
		// The session stays null, so the state checks never fire for this descriptor.
		originUserName      = new SipAddress(user).getUser();
		sessionId           = Long.toString(currentNtpTimestamp());
		sessionVersion      = currentNtpTimestamp();
		netType             = "IN";
		addressType         = "IP4";
		localHostAddress    = localhost;
		protocolVersion     = "0";
		sessionName         = null;
		sessionInfo         = null;
		attributes          = new Vector();
	}

	/**
	 * Copies the given session descriptor for the given session.
	 */
	public SessionDescriptorImpl(Session session, SessionDescriptorImpl sd) {
		this.session        = session;
		originUserName      = sd.originUserName;
		sessionId           = sd.sessionId;
		sessionVersion      = sd.sessionVersion;
		netType             = sd.netType;
		addressType         = sd.addressType;
		localHostAddress    = sd.localHostAddress;
		protocolVersion     = sd.protocolVersion;
		sessionName         = sd.sessionName;
		sessionInfo         = sd.sessionInfo;
		// A new Vector with the same strings is built, so adding or removing attributes on the
		// copy leaves the source unchanged.
		attributes          = new Vector();
		for (int i = 0; i < sd.attributes.size(); i++) {
			attributes.insertElementAt(sd.attributes.elementAt(i), i);
		}
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getSessionName() {
		return sessionName;
	}

	public void setSessionName(String name) {
        // The state check runs before the null check, so a null name on a session past
        // STATE_INITIATED raises IllegalStateException rather than IllegalArgumentException.
        if ((session != null) &&( session.getState() != Session.STATE_INITIATED) ) {
            throw new IllegalStateException ("SessionDescriptor.setSessionName(), session" +
                                             "must be in state STATE_INITIATED, state: " +
                                             session.getState());
        }
		else if (name == null) {
        	throw new IllegalArgumentException ("Name argument is null");
		}
        this.sessionName = name;
    }

	public String getSessionInfo() {
		return sessionInfo;
	}

	public void setSessionInfo(String info) {
        if ((session != null) && (session.getState() != Session.STATE_INITIATED) ) {
            throw new IllegalStateException ("SessionDescriptor.setSessionInfo(), session" +
            "must be in state STATE_INITIATED, state: " +
            session.getState());
        }
		else if (info == null) {
        	throw new IllegalArgumentException ("Info argument is null");
		}
        this.sessionInfo = info;
    }

	/**
	 * Argument checks run before the state check, so a null or absent attribute gives
	 * IllegalArgumentException even when the session is in another state.
	 */
	public void removeAttribute(String attribute){
	    if (attribute == null){
	    	throw new IllegalArgumentException ("null is not a valid attribute");
	    }
	    
	    if (!attributes.contains(attribute)){
	    	throw new IllegalArgumentException ("Attribute " + attribute + " is not set, could not be removed");
	    }
	    
	    if ((session != null) && (session.getState() != Session.STATE_INITIATED)){
	    	throw new IllegalStateException ("Attribute can only be removed if session is in STATE_INITIATED, present state: " 
	    				+ session.getState());
	    }
	    attributes.removeElement(attribute);
	}	

	public void addAttribute(String attribute) {
		
		if (attribute == null){
			throw new IllegalArgumentException ("null is not a valid attribute");
			}
		
	    // Direction attributes are refused here by exact match, so "sendonly" fails while other
	    // text goes on to the parser's validity check. Duplicates are an error here, unlike in
	    // addAttributeInternal.
	    if((attribute.compareTo("sendonly")==0)||
	       (attribute.compareTo("recvonly")==0)||
		   (attribute.compareTo("sendrecv")==0)){
	    	throw new IllegalArgumentException ("Attribute is not valid");
	    }	    
	    if (!SDPParser.isAttributeValid(attribute)){
	    	throw new IllegalArgumentException ("Attribute is not valid");
	    }
	    if (attributes.contains(attribute)){
	    	throw new IllegalArgumentException ("Attribute "+attribute+" already exist");
	    }
		if ((session != null) && (session.getState() != Session.STATE_INITIATED)) {
			throw new IllegalStateException ("Attribute can only be added if session is in STATE_INITIATED, present state: "
					+ session.getState());
		}
		this.addAttributeInternal(attribute);
	}


	//adds an attribute without the direction, duplicate and session state checks of addAttribute
	public void addAttributeInternal(String attribute) {
		
		if (attribute == null)
	    	throw new IllegalArgumentException ("null is not a valid attribute");
	    	
			
	    if (!SDPParser.isAttributeValid(attribute))
	    	throw new IllegalArgumentException ("Attribute is not valid");
	    
	    // A duplicate is silently skipped rather than rejected.
	    if (!attributes.contains(attribute)) attributes.addElement(attribute);
	}

	
	public String[] getAttributes() {
		String[] returnString = new String[attributes.size()];
		attributes.copyInto(returnString);
		return returnString;
	}

	/**
	 * Increase the session version if a change of some kind is made to the SDP,
	 * such as adding or removing media.
	 */
	public void increaseSessionVersion () {
		long newVersion = currentNtpTimestamp();
		// Guarantees a strictly larger version: if the clock still gives the current value, say
		// 3900000000, the new version becomes 3900000001.
		if (newVersion <= sessionVersion) newVersion = sessionVersion+1;
		sessionVersion = newVersion;
	}
	
	/**
	 *LIP SYNC
	 *@return Number of lip sync groups assigned
	 */
	public int getNumberOfLipSyncMediaGroups() {
		int cnt = 0;
		for (int i = 0; i < attributes.size(); i++) {
			String attribute = (String) attributes.elementAt(i);
			// Counts attributes whose text begins with "group:LS ", including the trailing space.
			if (attribute.startsWith("group:LS ")) cnt += 1;  
		}
		return cnt;
	}
	
	
	public String[] getLipSyncMediaGroup(int groupIndex) {
		// The index counts only lip-sync attributes. With attributes "group:LS 1 2", "x" and
		// "group:LS 3", index 1 selects the third attribute and passes "3" to StringUtil.tokenize.
		// A negative index never reaches zero and ends in the exception.
		int groupsLeft = groupIndex;
		for (int i = 0; i < attributes.size(); i++) {
			String attribute = (String) attributes.elementAt(i);
			if (attribute.startsWith("group:LS ")) {
				if (groupsLeft == 0) {
					attribute = attribute.substring("group:LS ".length());
					return StringUtil.tokenize(attribute);
				}
				groupsLeft -= 1;
			}
		}
		throw new IndexOutOfBoundsException("Media group index too large: " + groupIndex);
	}
	
	public void addLipSyncMediaGroup(String[] group) {
		// Joins the identifiers with single spaces after the prefix, so {"1","2"} gives "group:LS
		// 1 2". It goes through addAttributeInternal, so no session state check applies and an
		// identical group is ignored.
		StringBuffer groupAttribute = new StringBuffer();
		groupAttribute.append("group:LS ");
		for (int i = 0; i < group.length; i++) {
			if (i != 0) groupAttribute.append(" ");
			groupAttribute.append(group[i]);
		}
		this.addAttributeInternal(groupAttribute.toString());
	}

	private static long currentNtpTimestamp () {
		// seconds since the NTP epoch (1900-01-01)
	    Date myDate = new Date();
	    // Date.getTime() is in milliseconds, so dividing by 1000 gives Unix seconds, and the
	    // constant shifts them to the NTP epoch; fractions of a second are dropped.
	    long myNTPTimeStamp = (myDate.getTime())/1000 + 2208988800l;
		return myNTPTimeStamp;
	}

	/**
	 * Create a String representation of this SDP. 
	 * 
	 * @return the internal sdp representation
	 */

	public String createSdp() {
		// Lines are written in the fixed order v, o, s, i, c, t, a, each ending with CRLF. A null
		// protocol version becomes "0" and a null name "-", while a null info leaves out the i
		// line.
		StringBuffer sdp = new StringBuffer();
		sdp.append("v=");
		if (protocolVersion != null) sdp.append(protocolVersion);
		else sdp.append("0");
		sdp.append("\r\n");
		sdp.append("o=" +
					originUserName + " " +
					sessionId + " " +
					sessionVersion + " " +
					netType + " " +
					addressType + " " +
					localHostAddress + "\r\n");
		sdp.append("s=");
		if (sessionName != null) sdp.append(sessionName);
		else sdp.append("-");
		sdp.append("\r\n");

		// If the i-field is present, it MUST immediately follow the "s" field.

		if (sessionInfo != null) {
			sdp.append("i=" + sessionInfo + "\r\n");
		}
		// the c-field is always written as IPv4
		sdp.append("c=IN IP4 " + localHostAddress + "\r\n");

		// Time description: 
		// t=<start-time> <stop-time>
		// Note that "0 0" means that the session is not bounded in time.
		sdp.append("t=0 0");
		sdp.append("\r\n");

		// Each attribute becomes one "a=" line, in insertion order.
		for(int i = 0; i < attributes.size(); i++){
			sdp = sdp.append("a=" + attributes.elementAt(i) + "\r\n");
		}

		return sdp.toString();		
	}


}
