package com.ericsson.ijcu;

import com.ericsson.jme.ims.platform.integration.EricssonResearchPlatformIntegration;
import com.ericsson.jme.ims.platform.integration.PlatformIntegrationHandler;
import com.ericsson.research.Configuration;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Class used for this user settings.
 * 
 */
public class IjcuUserManagement {
	/**
	 * Single shared instance, made on first getInstance call.
	 */
	private static IjcuUserManagement instance;

	private static EricssonResearchPlatformIntegration platformIntegration;

	// default values
	private static String defaultDomainUri = "sip:operator.example";

	/**
	 * The port matters: setOutboundProxyURI rejects a proxy URI without a numeric port after the
	 * second ':'.
	 */
	private static String defaultProxyUri = "sip:127.0.0.1:5081";

	private static String defaultPublicUserId = "sip:alice@operator.example";

	private static String defaultRealm = "operator.example";

	private static String defaultPrivateUserId = "alice@operator.example";

	private static String defaultPassword = "alice";

	// possible values for transport are "tcp" and "udp"
	private static String defaultTransport = "tcp";

	/**
	 * Writes all defaults over the stored ones as soon as any single setting is missing or empty.
	 */
	IjcuUserManagement() {
		// load the settings from RMS
		// if at least one of them is null or empty we store default values
		String domainURI = loadSetting("IMS-RegisterURI");
		String outboundProxyURI = loadSetting("IMS-ProxyURI");
		String publicUserId = loadSetting("IMS-PublicUserIdentity");
		String privateUserId = loadSetting("IMS-PrivateUserIdentity");
		String realm = loadSetting("IMS-AuthenticationRealm");
		String password = loadSetting("IMS-Password");
		String transport = loadSetting("SIP-Transport");
		// a setting counts as empty when it holds no characters, whichever string instance it is.
		if ((domainURI == null || domainURI.length() == 0)
				|| (outboundProxyURI == null || outboundProxyURI.length() == 0)
				|| (publicUserId == null || publicUserId.length() == 0)
				|| (privateUserId == null || privateUserId.length() == 0)
				|| (realm == null || realm.length() == 0)
				|| (password == null || password.length() == 0)
				|| (transport == null || transport.length() == 0)) {
			saveSetting("IMS-RegisterURI", defaultDomainUri);
			saveSetting("IMS-ProxyURI", defaultProxyUri);
			saveSetting("IMS-PublicUserIdentity", defaultPublicUserId);
			saveSetting("IMS-PrivateUserIdentity", defaultPrivateUserId);
			saveSetting("IMS-AuthenticationRealm", defaultRealm);
			saveSetting("IMS-Password", defaultPassword);
			saveSetting("SIP-Transport", defaultTransport);
			transport = defaultTransport;
			// Expiration values are in the defaults set; their absence alone does not cause a
			// rewrite.
			saveSetting("IMS-RegistrationExpiration", "3600");
			saveSetting("IMS-SubscriptionExpiration", "3600");
			saveSetting("IMS-PublicationExpiration", "3600");
		}
		// Sets the stored transport, or the default one when the defaults were just written.
		Configuration.setProperty("RRDefaultTrans", transport);
	}

	/**
	 * Gets the reference to the IjcuUserManagement object
	 * 
	 * @return the reference to the IjcuUserManagement object
	 */
	public static IjcuUserManagement getInstance() {
		// if no instance is created we create one
		if (instance == null) {
			// Not synchronized; two threads could each make an instance on first call.
			instance = new IjcuUserManagement();
		}
		// refresh the platform integration reference
		platformIntegration = (EricssonResearchPlatformIntegration) PlatformIntegrationHandler
				.getPlatformIntegration();

		return instance;
	}

	/**
	 * Sets the reference to the MIDlet object used by the platform
	 * integration, once all the settings are present.
	 * 
	 * @param midlet
	 *            the reference to the MIDlet
	 */
	public void setPlatform(MIDlet midlet) {
		// Reads every setting from RMS again each time; any missing one throws before the MIDlet
		// is passed on.
		if (loadSetting("IMS-RegisterURI") == null
				|| loadSetting("IMS-RegisterURI").length() == 0) {
			throw new IllegalArgumentException("RegisterURI is not set");
		} else if (loadSetting("IMS-ProxyURI") == null
				|| loadSetting("IMS-ProxyURI").length() == 0) {
			throw new IllegalArgumentException("proxyURI is not set");
		} else if (loadSetting("IMS-PublicUserIdentity") == null
				|| loadSetting("IMS-PublicUserIdentity").length() == 0) {
			throw new IllegalArgumentException("publicUserIdentity is not set");
		} else if (loadSetting("IMS-PrivateUserIdentity") == null
				|| loadSetting("IMS-PrivateUserIdentity").length() == 0) {
			throw new IllegalArgumentException("privateUserIdentity is not set");
		} else if (loadSetting("IMS-AuthenticationRealm") == null
				|| loadSetting("IMS-AuthenticationRealm").length() == 0) {
			throw new IllegalArgumentException("RegisterURI is not set");
		} else if (loadSetting("IMS-Password") == null
				|| loadSetting("IMS-Password").length() == 0) {
			throw new IllegalArgumentException("password is not set");
		} else if (loadSetting("SIP-Transport") == null
				|| loadSetting("SIP-Transport").length() == 0) {
			throw new IllegalArgumentException("sipTransport is not set");
		} else {
			platformIntegration.setMIDlet(midlet);
		}
	}

	/**
	 * Returns the RegisterURI as a string.
	 * 
	 * @return the RegisterURI
	 */
	public String getDomainURI() {
		return loadSetting("IMS-RegisterURI");
	}

	/**
	 * Returns the outbound proxy URI as a string.
	 * 
	 * @return the outbound proxy URI
	 */
	public String getOutboundProxyURI() {
		return loadSetting("IMS-ProxyURI");
	}

	/**
	 * Returns the Public User Id as a string.
	 * 
	 * @return the Public User Id
	 */
	public String getPublicUserId() {
		return loadSetting("IMS-PublicUserIdentity");
	}

	/**
	 * Returns the Private User Id as a string.
	 * 
	 * @return the Private User Id
	 */
	public String getPrivateUserId() {
		return loadSetting("IMS-PrivateUserIdentity");
	}

	/**
	 * Returns the Realm as a string.
	 * 
	 * @return the Realm
	 */
	public String getRealm() {
		return loadSetting("IMS-AuthenticationRealm");
	}

	/**
	 * Returns the Password as a string.
	 * 
	 * @return the password
	 */
	public String getPassword() {
		return loadSetting("IMS-Password");
	}

	/**
	 * Returns the transport protocol used for making and receiving requests as
	 * a string.
	 * 
	 * @return the transport
	 */
	public String getTransport() {
		return loadSetting("SIP-Transport");
	}

	/**
	 * Returns the registration expiration value as a string.
	 * 
	 * @return the registration expiration value
	 */
	public String getRegistrationExpiration() {
		return loadSetting("IMS-RegistrationExpiration");
	}

	/**
	 * Returns the subscription expiration value as a string.
	 * 
	 * @return the subscription expiration value
	 */
	public String getSubscriptionExpiration() {
		return loadSetting("IMS-SubscriptionExpiration");
	}

	/**
	 * Returns the publication expiration value as a string.
	 * 
	 * @return the publication expiration value
	 */
	public String getPublicationExpiration() {
		return loadSetting("IMS-PublicationExpiration");
	}

	/**
	 * Sets the domain URI parameter, used as the request URI for
	 * registration.
	 * 
	 * @param iMSRegisterURI
	 *            The domain URI
	 */
	public void setDomainURI(String iMSRegisterURI) {
		checkNotEmpty(iMSRegisterURI);

		// check for sip URI
		checkSipUri(iMSRegisterURI);

		// once all the checks passed we can save the settings
		saveSetting("IMS-RegisterURI", iMSRegisterURI);
		// Stored before the platform call, so an exception there leaves the new value saved.
		platformIntegration.setRegisterRequestUri(iMSRegisterURI);
	}

	/**
	 * Sets the outbound proxy URI parameter.
	 * 
	 * @param proxyURI
	 *            The proxy URI parameter
	 */
	public void setOutboundProxyURI(String proxyURI) {

		checkNotEmpty(proxyURI);

		// check for sip URI
		checkSipUri(proxyURI);
		// check for Hostname:port or IP:port
		String temp = proxyURI;
		// find first ':' after the sip or sips
		int mark = temp.indexOf(":", proxyURI.indexOf(":") + 1);
		if (mark == -1) {
			throw new IllegalArgumentException("invalid IP:Port");
		}
		// check for valid port
		temp = temp.substring(mark + 1);
		try {
			// Only checks that the rest parses as an int; any int, negative ones too, passes.
			int port = Integer.parseInt(temp);
		} catch (Exception e) {
			throw new IllegalArgumentException("invalid IP:Port");
		}

		// once all the checks passed we can save the settings
		saveSetting("IMS-ProxyURI", proxyURI);
		platformIntegration.setProxyURI(proxyURI);
	}

	/**
	 * Sets the public user identity.
	 * 
	 * @param publicUserIdentity
	 */
	public void setPublicUserId(String publicUserIdentity) {

		checkNotEmpty(publicUserIdentity);
		checkSipUri(publicUserIdentity);

		// check full syntax like sip URI or sips URI
		String temp = publicUserIdentity;
		String sipPrefix = "sip:";
		String sipsPrefix = "sips:";
		boolean isCorrect = false;

		// checkSipUri already held, so one of these two branches always runs.
		if (temp.startsWith(sipPrefix)) {
			temp = temp.substring(sipPrefix.length());
			isCorrect = isValidUserAddress(temp);
		} else if (temp.startsWith(sipsPrefix)) {
			temp = temp.substring(sipsPrefix.length());
			isCorrect = isValidUserAddress(temp);
		}

		if (!isCorrect) {
			throw new IllegalArgumentException("invalid sip (sips) URI");
		}

		// once all the checks passed we can save the settings
		saveSetting("IMS-PublicUserIdentity", publicUserIdentity);
		platformIntegration.setPublicUserIdentity(publicUserIdentity);
	}

	/**
	 * Sets the private user identity used for authentication.
	 * 
	 * @param privateUserIdentity
	 */
	public void setPrivateUserId(String privateUserIdentity) {

		checkNotEmpty(privateUserIdentity);

		// check if contains user@host
		if (!isValidUserAddress(privateUserIdentity)) {
			throw new IllegalArgumentException("invalid Private User Id");
		}

		// once all the checks passed we can save the settings
		saveSetting("IMS-PrivateUserIdentity", privateUserIdentity);
		platformIntegration.setPrivateUserIdentity(privateUserIdentity);
	}

	/**
	 * Sets the authentication realm.
	 * 
	 * @param authenticationRealm
	 */
	public void setRealm(String authenticationRealm) {

		checkNotEmpty(authenticationRealm);

		// once all the checks passed we can save the settings
		saveSetting("IMS-AuthenticationRealm", authenticationRealm);
		platformIntegration.setRealm(authenticationRealm);
	}

	/**
	 * Sets the password used for authentication.
	 * 
	 * @param password
	 */
	public void setPassword(String password) {

		checkNotEmpty(password);

		// once all the checks passed we can save the settings
		saveSetting("IMS-Password", password);
		platformIntegration.setPassword(password);
	}

	/**
	 * Sets the transport protocol that will be used by SIP for making and
	 * receiving requests.
	 * 
	 * @param sipTransport
	 *            possible values for this transport: "tcp" and "udp"
	 */
	public void setTransport(String sipTransport) {
		checkNotEmpty(sipTransport);

		// Values are case sensitive: "TCP" is rejected.
		if ("tcp".equals(sipTransport) || "udp".equals(sipTransport)) {
			// once all the checks passed we can save the settings
			saveSetting("SIP-Transport", sipTransport);
			Configuration.setProperty("RRDefaultTrans", sipTransport);
			platformIntegration.setTransport(sipTransport);
		} else {
			throw new IllegalArgumentException("invalid transport");
		}
	}

	/**
	 * Sets the registration expiration value.
	 * 
	 * @param regExp
	 *            the registration expiration value
	 */
	public void setRegistrationExpiration(String regExp) {
		checkNotEmpty(regExp);
		checkExpiration(regExp);
		saveSetting("IMS-RegistrationExpiration", regExp);
		platformIntegration.setRegistrationExpiration(regExp);
	}

	/**
	 * Sets the subscription expiration value.
	 * 
	 * @param subExp
	 *            the subscription expiration value
	 */
	public void setSubscriptionExpiration(String subExp) {
		checkNotEmpty(subExp);
		checkExpiration(subExp);
		saveSetting("IMS-SubscriptionExpiration", subExp);
		platformIntegration.setSubscriptionExpiration(subExp);
	}

	/**
	 * Sets the publication expiration value.
	 * 
	 * @param pubExp
	 *            the publication expiration value
	 */
	public void setPublicationExpiration(String pubExp) {
		checkNotEmpty(pubExp);
		checkExpiration(pubExp);
		saveSetting("IMS-PublicationExpiration", pubExp);
		platformIntegration.setPublicationExpiration(pubExp);
	}

	private static void checkNotEmpty(String param) {
		if (param == null || param.length() == 0) {
			throw new IllegalArgumentException(
					"one of the parameter is null");
		}
	}

	private static void checkExpiration(String value) {
		try {
			int i = Integer.parseInt(value);
			// Throws from inside the try, so the catch below rethrows it with the same message.
			if (i <= 0) {
				throw new IllegalArgumentException("invalid expiration value");
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("invalid expiration value");
		}
	}

	/**
	 * Checks only the scheme prefix, nothing after it.
	 */
	private static void checkSipUri(String param) {
		if (!param.startsWith("sip:")) {
			if (!param.startsWith("sips:")) {
				throw new IllegalArgumentException("invalid sip URI");
			}
		}
	}

	// valid when there is exactly one '@' with text on both sides
	private static boolean isValidUserAddress(String buf) {
		if (buf == null) {
			return false;
		}

		int idx = buf.indexOf("@");
		if (idx <= 0) {
			return false;
		}
		if (idx >= buf.length() - 1) {
			return false;
		}

		idx = buf.indexOf('@', idx + 1);
		if (idx != -1) {
			return false;
		}
		return true;
	}

	/**
	 * Overwrites the first record enumerated for key, the one loadSetting reads, or adds a
	 * record when the store is empty.
	 */
	private static void saveSetting(String key, String newValue) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(key, true);
			byte[] bytes = newValue.getBytes();
			RecordEnumeration reRMS = rs.enumerateRecords(null, null, false);
			if (reRMS.hasNextElement()) {
				rs.setRecord(reRMS.nextRecordId(), bytes, 0, bytes.length);
			} else {
				rs.addRecord(bytes, 0, bytes.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException rse) {
				}
			}
		}
	}

	/**
	 * Returns null when the store does not exist or holds no records, and swallows any other
	 * record store error as null.
	 */
	private static String loadSetting(String key) {
		String value = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(key, false);
			// No filter and no comparator, so the record order is whatever the implementation
			// gives.
			RecordEnumeration reRMS = rs.enumerateRecords(null, null, false);
			if (reRMS.hasNextElement()) {
				int recordId = reRMS.nextRecordId();
				value = new String(rs.getRecord(recordId));
			}
		} catch (RecordStoreNotFoundException rsnfe) {
		} catch (RecordStoreException rse) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException rse) {
				}
			}
		}
		return value;
	}
}
