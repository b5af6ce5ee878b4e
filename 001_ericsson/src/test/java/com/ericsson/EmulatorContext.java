package com.ericsson;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.microedition.midlet.MIDlet;

import com.ericsson.ijcu.IjcuUserManagement;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * MicroEmulator's context for tests: its RMS in memory and the
 * application properties of the JAD that ships with the main code.
 */
public final class EmulatorContext implements MicroEmulator {
	private final RecordStoreManager rms = new MemoryRecordStoreManager();
	private final Properties jad = new Properties();

	private EmulatorContext() throws IOException {
		InputStream in = getClass().getResourceAsStream("/TicketsClient.jad");
		jad.load(in);
		in.close();
		rms.init(this);
	}

	/** Installs the context once per test run; stores keep their contents between tests. */
	public static synchronized void install() throws IOException {
		if (!(MIDletBridge.getMicroEmulator() instanceof EmulatorContext)) {
			MIDletBridge.setMicroEmulator(new EmulatorContext());
		}
	}

	/** Installs the context and adds that property to its JAD. */
	public static void setAppProperty(String key, String value) throws IOException {
		install();
		((EmulatorContext) MIDletBridge.getMicroEmulator()).jad.setProperty(key, value);
	}

	/**
	 * Installs the context and sets up user@cinema.example behind the outbound proxy on
	 * 127.0.0.1:port, as TicketsClient's RegisterThread does.
	 */
	public static void signIn(int port, String user, String password) throws IOException {
		install();
		IjcuUserManagement users = IjcuUserManagement.getInstance();
		users.setDomainURI("sip:cinema.example");
		users.setOutboundProxyURI("sip:127.0.0.1:" + port);
		users.setPublicUserId("sip:" + user + "@cinema.example");
		users.setRealm("cinema.example");
		users.setPrivateUserId(user + "@cinema.example");
		users.setPassword(password);
		users.setTransport("tcp");
		users.setPlatform(midlet());
	}

	/** A MIDlet that reads its properties from the JAD. */
	public static MIDlet midlet() {
		return new MIDlet() {
			protected void startApp() {
			}

			protected void pauseApp() {
			}

			protected void destroyApp(boolean unconditional) {
			}
		};
	}

	public RecordStoreManager getRecordStoreManager() {
		return rms;
	}

	public String getAppProperty(String key) {
		return jad.getProperty(key);
	}

	public Launcher getLauncher() {
		return null;
	}

	public InputStream getResourceAsStream(String name) {
		return getClass().getResourceAsStream(name);
	}

	public void notifyDestroyed(MIDletContext context) {
	}

	public void destroyMIDletContext(MIDletContext context) {
	}

	public int checkPermission(String permission) {
		return 1;
	}

	public boolean platformRequest(String url) {
		return false;
	}
}
