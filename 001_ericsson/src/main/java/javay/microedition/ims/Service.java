/*
 * A Connection that also reports the application id and scheme it was opened with.
 */
package javay.microedition.ims;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * A service opened with Connector.open("imscore://appId;serviceId=...").
 */
public interface Service extends Connection {

	void close() throws IOException;

	String getAppId();

	String getScheme();
}
