/*
 * Checks how findMBeanServer picks a server from the platform setting read from system properties.
 * With a JNDI initial context factory set, it must return the server that the factory's context
 * gives for java:comp/env/jmx/runtime. With the second platform value, it must return
 * Jmx.getContextMBeanServer, which differs from the JVM platform server. Both properties are
 * cleared after each test.
 */
package org.quademex.jmx;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.management.ManagementFactory;

import javax.naming.Context;

import org.junit.After;
import org.junit.Test;

import com.caucho.jmx.Jmx;

import weblogic.jndi.WLInitialContextFactory;

public class MBeanServerFactoryTest {

	@After
	public void clearSystemProperties() {
		System.clearProperty(Settings.SERVER_PLATFORM);
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
	}

	@Test
	public void findsWeblogicServerInJndi() {
		System.setProperty(Settings.SERVER_PLATFORM, "weblogic");
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, WLInitialContextFactory.class.getName());
		assertSame(WLInitialContextFactory.RUNTIME_MBEAN_SERVER, MBeanServerFactory.findMBeanServer(new Settings()));

		// With the same platform value but no context factory, the lookup falls back to whatever
		// findExistsMBeanServer returns.
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		assertSame(MBeanServerFactory.findExistsMBeanServer(), MBeanServerFactory.findMBeanServer(new Settings()));
	}

	@Test
	public void findsResinContextServer() {
		System.setProperty(Settings.SERVER_PLATFORM, "resin");
		assertSame(Jmx.getContextMBeanServer(), MBeanServerFactory.findMBeanServer(new Settings()));
		assertNotSame(ManagementFactory.getPlatformMBeanServer(), Jmx.getContextMBeanServer());
	}
}
