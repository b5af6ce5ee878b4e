/*
 * Runs the webapp's SamplesServlet in embedded Jetty on a free local port and drives it through
 * HttpProcess. A .3gp sample is uploaded, listed and erased, while uploading and erasing a .txt
 * file are both refused. A file already stored under that .txt name stays present and empty.
 */
package com.ericsson;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class SamplesServletTest {

	@Test
	public void sampleUploadedListedAndErasedOtherFilesRefused() throws Exception {
		// Uploaded samples are expected in this folder, which is created if absent.
		File folder = new File("C:/xampp/htdocs/");
		folder.mkdirs();
		File sample = new File("trailer.3gp");
		File notes = new File("notes.txt");
		byte[] video = { 0, 1, 2, -1 };
		Files.write(sample.toPath(), video);
		Files.write(notes.toPath(), video);
		File stored = new File(folder, "notes.txt");
		// Stored empty beforehand; the final checks prove neither the refused upload nor the
		// refused erase touched it.
		Files.write(stored.toPath(), new byte[0]);
		// Port 0 lets the system pick a free port, read back from the connector below.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(new WebAppContext(System.getProperty("basedir")
				+ "/src/main/webapp", "/SamplesServlet"));
		server.start();
		try {
			HttpProcess.setDOMAIN("127.0.0.1");
			HttpProcess.setPORT(String.valueOf(((ServerConnector) server
					.getConnectors()[0]).getLocalPort()));
			HttpProcess http = new HttpProcess();
			http.saveSamples(sample.getPath());
			http.saveSamples(notes.getPath());
			assertArrayEquals(video, Files.readAllBytes(new File(folder,
					"trailer.3gp").toPath()));
			// The listing is the one accepted name followed by ":::".
			assertEquals("trailer.3gp:::", http.showSmaples());
			http.eraseSample("trailer.3gp");
			http.eraseSample("notes.txt");
			assertEquals("", http.showSmaples());
			assertEquals(0, stored.length());
			assertTrue(stored.delete());
		} finally {
			server.stop();
		}
	}
}
