package org.quademex.jmx;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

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
		File file = File.createTempFile("jmx", ".properties");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write(Settings.SERVER_PORT + "=1234\n" + Settings.SERVER_NAMINGPORT + "=not a port\n");
		writer.close();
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
