/*
 * Drives LoggingConfig through an MBeanServer to set log4j levels per logger, list loggers by a
 * name filter and reload the class path configuration. The shared MBeanExporter singleton is bound
 * to this test's own server before the bean is registered. Operations take one logger name as a
 * String, invoked with the signature java.lang.String.
 */
package org.quademex.jmx.log4j;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;
import org.quademex.jmx.MBeanExporter;

public class LoggingConfigTest {

	private final MBeanServer server = MBeanServerFactory.newMBeanServer();

	private Object invoke(ObjectName name, String operation, String target) throws Exception {
		return server.invoke(name, operation, new Object[] { target }, new String[] { String.class.getName() });
	}

	@Test
	public void changesLevelsThroughTheMBeanServer() throws Exception {
		MBeanExporter exporter = MBeanExporter.getInstance();
		exporter.setMbeanServer(server);
		ObjectName name = exporter.registerBean(new LoggingConfig(), "test:name=LoggingConfig");

		invoke(name, "assignWarnLevel", "org.quademex.sample.one");
		invoke(name, "assignDebug", "org.quademex.sample.two");
		// Turning off org.quademex sets only that logger's own level. Its children keep the WARN
		// and DEBUG levels asserted below.
		invoke(name, "deactivateLogging", "org.quademex");
		assertEquals(Level.WARN, Logger.getLogger("org.quademex.sample.one").getLevel());
		assertEquals(Level.DEBUG, Logger.getLogger("org.quademex.sample.two").getLevel());
		assertEquals(Level.OFF, Logger.getLogger("org.quademex").getLevel());

		// The filter "sample" must return exactly the two loggers given levels above. An empty
		// filter must return as many names as log4j's current logger list.
		String[] sample = (String[]) invoke(name, "getLoggers", "sample");
		Arrays.sort(sample);
		assertArrayEquals(new String[] { "org.quademex.sample.one", "org.quademex.sample.two" }, sample);
		List<String> all = Arrays.asList((String[]) invoke(name, "getLoggers", ""));
		assertEquals(Collections.list(Logger.getRootLogger().getLoggerRepository().getCurrentLoggers()).size(),
				all.size());
		assertTrue(all.containsAll(Arrays.asList(sample)));

		// back to the test class path's log4j.properties
		server.invoke(name, "resetConfiguration", new Object[0], new String[0]);
		// After the reload, org.quademex gets INFO from the configuration, and sample.one has no
		// level of its own.
		assertEquals(Level.INFO, Logger.getLogger("org.quademex").getLevel());
		assertEquals(null, Logger.getLogger("org.quademex.sample.one").getLevel());
	}
}
