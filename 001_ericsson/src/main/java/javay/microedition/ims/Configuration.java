/*
 * Lazily made singleton that forwards registry setting and local application id lookup to
 * ConfigurationImpl's own instance; it holds no other state.
 */
package javay.microedition.ims;

import com.ericsson.jme.ims.ConfigurationImpl;

/**
 * The registry of the applications allowed to open IMS services.
 */
public class Configuration {

	private static Configuration instance;

	private Configuration() {
	}

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public static synchronized Configuration getConfiguration() {
		if (instance == null) {
			instance = new Configuration();
		}
		return instance;
	}

	public void setRegistry(String appId, String classname, String[][] properties) {
		ConfigurationImpl.getInstance().setRegistry(appId, classname, properties);
	}

	public String[] getLocalAppIds() {
		return ConfigurationImpl.getInstance().getLocalAppIds();
	}
}
