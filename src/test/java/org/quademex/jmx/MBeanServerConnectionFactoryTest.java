/*
 * Starts the JMX agent from a temporary properties file named by com.sun.management.config.file,
 * then checks that remote clients get through over JMXMP and over RMI with password
 * authentication, that the HTML adaptor answers, and that stop frees the ports. Servers start in
 * threads of their own, so every network step goes through retry. After each test the agent is
 * stopped, the exporter singleton is destroyed and the system property is cleared, so later
 * Settings do not read the file.
 */
package org.quademex.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.After;
import org.junit.Test;

public class MBeanServerConnectionFactoryTest {

	private final MBeanServerConnectionFactory agent = new MBeanServerConnectionFactory();

	@After
	public void stopAgent() {
		agent.stop();
		MBeanExporter.getInstance().destroy();
		System.clearProperty("com.sun.management.config.file");
	}

	@Test
	public void servesJmxmpAndHtml() throws Exception {
		// Each port is taken from the system and released at once, so the agent can bind it.
		int port = freePort();
		int httpPort = freePort();
		startWith("jmx.server.serviceURL.host=localhost\n" + Settings.SERVER_PORT + "=" + port + "\n"
				+ Settings.SERVER_HTTP_PORT + "=" + httpPort + "\n");
		ObjectName bean = MBeanExporter.getInstance().registerBean(new MBeanExporterTest.Standard(),
				"test:name=remote");

		JMXConnector connector = connect("service:jmx:jmxmp://localhost:" + port, null);
		try {
			MBeanServerConnection connection = connector.getMBeanServerConnection();
			assertEquals(7, connection.getAttribute(bean, "Value"));
			// The agent is expected to register each of these services under the javax.management
			// domain.
			for (String name : new String[] { "MBeanServer", "JMXConnectorServer", "CounterMonitor", "GaugeMonitor",
					"StringMonitor", "Timer", "HtmlAdaptorServer" }) {
				assertTrue(name, connection.isRegistered(new ObjectName("javax.management:name=" + name)));
			}
			Integer count = (Integer) connection.getAttribute(new ObjectName("javax.management:name=MBeanServer"),
					"MBeanCount");
			// The MBeanServer bean's MBeanCount attribute must match the count the connection
			// reports itself.
			assertEquals(connection.getMBeanCount(), count);
		} finally {
			connector.close();
		}

		String page = get("http://localhost:" + httpPort + "/");
		assertTrue(page, page.contains("javax.management"));
		assertTrue(page, page.contains("name=remote"));

		// stop is called here, before @After, so that the port checks below can run against a
		// stopped agent.
		agent.stop();
		assertFree(port);
		assertFree(httpPort);
	}

	@Test
	public void authenticatesOverRmiAndHtml() throws Exception {
		File access = writeFile("access", "admin readwrite\n");
		File password = writeFile("password", "admin secret\n");
		int port = freePort();
		int namingPort = freePort();
		int httpPort = freePort();
		// The rmi protocol adds a naming port for the registry, and authentication checks clients
		// against the access and password files written above.
		startWith("jmx.server.serviceURL.protocol=rmi\njmx.server.serviceURL.host=localhost\n"
				+ Settings.SERVER_PORT + "=" + port + "\n" + Settings.SERVER_NAMINGPORT + "=" + namingPort + "\n"
				+ "jmx.remote.authenticate=true\n" + Settings.REMOTE_ACCESSFILE + "=" + access.getPath() + "\n"
				+ Settings.REMOTE_PASSWORDFILE + "=" + password.getPath() + "\n" + Settings.SERVER_HTTP_PORT + "=" + httpPort);
		// The client URL looks up the connector through JNDI in the RMI registry on namingPort,
		// under /JMX.
		String url = "service:jmx:rmi:///jndi/rmi://localhost:" + namingPort + "/JMX";

		try {
			// Connecting without credentials must throw SecurityException. A successful connection
			// is closed and fails the test.
			connect(url, null).close();
			fail("a client without credentials is refused");
		} catch (SecurityException expected) {
		}
		JMXConnector connector = connect(url, new String[] { "admin", "secret" });
		try {
			assertTrue(connector.getMBeanServerConnection().isRegistered(new ObjectName("javax.management:name=Timer")));
		} finally {
			connector.close();
		}

		// Without an Authorization header the adaptor answers 401, and with Basic credentials for
		// admin:secret it answers 200.
		assertEquals(401, status("http://localhost:" + httpPort + "/", null));
		assertEquals(200, status("http://localhost:" + httpPort + "/", "admin:secret"));
	}

	private void startWith(String settings) throws IOException {
		// The file's path is published before start, because the agent reads its settings through
		// this property.
		System.setProperty("com.sun.management.config.file", writeFile("jmx", settings).getPath());
		agent.start();
	}

	static File writeFile(String prefix, String text) throws IOException {
		File file = File.createTempFile(prefix, ".properties");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	private static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		// getLocalPort still reports the bound port after close.
		return socket.getLocalPort();
	}

	/** The servers start in threads of their own and free their ports a moment after stop(). */
	private static <T> T retry(Callable<T> attempt) throws Exception {
		// Makes at most 51 attempts, with tries running from 0 to 50, and waits 100 ms between
		// them, so about five seconds in all. Only IOException is retried, and any other exception
		// ends the loop at once.
		for (int tries = 0;; tries++) {
			try {
				return attempt.call();
			} catch (IOException notYet) {
				if (tries == 50) {
					throw notYet;
				}
				Thread.sleep(100);
			}
		}
	}

	private static JMXConnector connect(final String url, String[] credentials) throws Exception {
		final Map<String, ?> environment = (credentials == null) ? null
				: Collections.singletonMap(JMXConnector.CREDENTIALS, credentials);
		return retry(() -> JMXConnectorFactory.connect(new JMXServiceURL(url), environment));
	}

	private static String get(final String url) throws Exception {
		return retry(() -> {
			try (InputStream in = new URL(url).openStream()) {
				// The \A delimiter matches only at the start of input, so next() returns the whole
				// page as one token.
				return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			}
		});
	}

	private static int status(final String url, final String credentials) throws Exception {
		return retry(() -> {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (credentials != null) {
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
			}
			// getResponseCode returns statuses such as 401 instead of throwing, so retry sees only
			// connection failures as IOException.
			return connection.getResponseCode();
		});
	}

	private static void assertFree(final int port) throws Exception {
		retry(() -> {
			// Binding succeeds only once the agent has released the port. BindException is an
			// IOException, so it is retried.
			new ServerSocket(port).close();
			return null;
		});
	}
}
