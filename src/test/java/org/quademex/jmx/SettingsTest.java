/*
 * Checks the order in which Settings resolves values. A file value beats a system property (1234
 * over 4321), a system property fills a key the file lacks (8080), an unparsable file value such
 * as "not a port" gives the default 8843, and the protocol defaults to jmxmp.
 */
package org.quademex.jmx;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class SettingsTest {

	@After
	public void clearSystemProperties() {
		System.clearProperty("com.sun.management.config.file");
		System.clearProperty(Settings.SERVER_PORT);
		System.clearProperty(Settings.SERVER_HTTP_PORT);
	}

	@Test
	public void readsTheFileThenSystemPropertiesThenDefaults() throws Exception {
		File file = MBeanServerConnectionFactoryTest.writeFile("jmx",
				Settings.SERVER_PORT + "=1234\n" + Settings.SERVER_NAMINGPORT + "=not a port\n");
		System.setProperty("com.sun.management.config.file", file.getPath());
		System.setProperty(Settings.SERVER_PORT, "4321");
		System.setProperty(Settings.SERVER_HTTP_PORT, "8080");

		Settings settings = new Settings();
		assertEquals(1234, settings.getServerPort());
		assertEquals(8080, settings.getHttpPort());
		assertEquals(8843, settings.getServerNamingPort());
		assertEquals("jmxmp", settings.getServerProtocol());
	}
}
