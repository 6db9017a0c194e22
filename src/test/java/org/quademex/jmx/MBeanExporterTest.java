/*
 * Exercises the MBeanExporter singleton against a fresh MBeanServer per test. The tests cover
 * beans exported through XML descriptors, with readable, writable and invokable members limited to
 * what the descriptor allows and notifications sent on writes and calls. They also cover a bean
 * exported with all its properties and methods, a standard MBean registered unchanged, default and
 * duplicate object names, and bulk registration and teardown. The server is created before each
 * test and bound to the exporter, and the exporter's mode is reset after each test.
 */
package org.quademex.jmx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MBeanExporterTest {

	public static class Counter {
		private int count;
		private String label = "counter";
		private boolean enabled;
		public int getCount() { return count; }
		public void setCount(int count) { this.count = count; }
		public String getLabel() { return label; }
		public void setLabel(String label) { this.label = label; }
		public boolean isEnabled() { return enabled; }
		public void setEnabled(boolean enabled) { this.enabled = enabled; }
		public int getHidden() { return 0; }
		public int add(int amount) { return count += amount; }
		public void reset() { count = 0; }
	}

	public static class Plain {
		private String name = "plain";
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String greet(String who) { return "hello " + who; }
		public char getLetter(int index) { return name.charAt(index); }
	}

	public static class Located extends Plain {
	}

	public static class Named {
	}

	public interface StandardMBean {
		int getValue();
	}

	public static class Standard implements StandardMBean {
		public int getValue() { return 7; }
	}

	/**
	 * getInstance hands back one shared exporter, so its server binding and export mode carry over
	 * between tests and test classes.
	 */
	private final MBeanExporter exporter = MBeanExporter.getInstance();

	private MBeanServer server;

	@Before
	public void freshServer() {
		// A new server for each test keeps names such as test:name=counter from colliding with
		// registrations left by earlier tests.
		server = MBeanServerFactory.newMBeanServer();
		exporter.setMbeanServer(server);
	}

	@After
	public void xmlDescriptor() {
		// Runs after every test on the shared exporter, so the mode set by exportAllMethodProperty
		// in one test does not reach the next.
		exporter.exportXmlDescriptor();
	}

	@Test
	public void exportsWhatTheDescriptorDeclares() throws Exception {
		Counter counter = new Counter();
		ObjectName name = exporter.registerBean(counter, "test:name=counter");
		final List<Notification> received = new ArrayList<Notification>();
		// The listener is added after registration, so it collects only the notifications caused
		// by the calls below.
		server.addNotificationListener(name, new NotificationListener() {
			public void handleNotification(Notification notification, Object handback) {
				received.add(notification);
			}
		}, null, null);

		assertEquals("a counter", server.getMBeanInfo(name).getDescription());
		// Trace: count starts at 0 and is set to 5, then add(3) returns 5 + 3 = 8, which the count
		// attribute then reports.
		server.setAttribute(name, new Attribute("count", 5));
		assertEquals(5, counter.getCount());
		assertEquals(8, server.invoke(name, "add", new Object[] { 3 }, new String[] { "int" }));
		assertEquals(8, server.getAttribute(name, "count"));
		assertEquals("counter", server.getAttribute(name, "label"));

		// There are exactly three notifications: an attribute change for count from 0 to 5, then
		// before.add and after.add around the invoke. The getAttribute reads send none.
		assertEquals(3, received.size());
		AttributeChangeNotification change = (AttributeChangeNotification) received.get(0);
		assertEquals("count", change.getAttributeName());
		assertEquals(0, change.getOldValue());
		assertEquals(5, change.getNewValue());
		assertEquals("before.add", received.get(1).getType());
		assertEquals("after.add", received.get(2).getType());

		// an attribute the descriptor makes unreadable is still written, through its setter
		server.setAttribute(name, new Attribute("enabled", true));
		assertTrue(counter.isEnabled());
		// enabled can be written but not read, hidden has a getter on Counter but cannot be read,
		// and label can be read but not written.
		refused(name, "enabled", null);
		refused(name, "hidden", null);
		refused(name, "label", "changed");
		// setAttributes returns only the attributes it wrote, so the refused label is dropped from
		// the result instead of failing the call.
		AttributeList set = server.setAttributes(name,
				new AttributeList(Arrays.asList(new Attribute("count", 8), new Attribute("label", "changed"))));
		assertEquals(Arrays.asList(new Attribute("count", 8)), set.asList());
		// reset is public on Counter, yet invoking it must raise MBeanException. The count still
		// being 8 below shows the call never reached the bean.
		try {
			server.invoke(name, "reset", new Object[0], new String[0]);
			fail("reset is not in the descriptor");
		} catch (MBeanException expected) {
		}
		assertEquals(8, counter.getCount());
	}

	/**
	 * A null newValue means "try to read", anything else means "try to write". Either
	 * AttributeNotFoundException or MBeanException counts as refusal, and success fails the test,
	 * so writing null cannot be checked with this helper.
	 */
	private void refused(ObjectName name, String attribute, Object newValue) throws JMException {
		try {
			if (newValue == null) {
				server.getAttribute(name, attribute);
			} else {
				server.setAttribute(name, new Attribute(attribute, newValue));
			}
			fail(attribute + " is not open to that");
		} catch (AttributeNotFoundException expected) {
		} catch (MBeanException expected) {
		}
	}

	@Test
	public void looksUpTheDescriptorUnderMbeanFolder() throws Exception {
		// Located declares no members of its own, yet it gets a description and the inherited name
		// attribute through its descriptor.
		ObjectName located = exporter.registerBean(new Located(), "test:name=located");
		assertEquals("found under mbean/", server.getMBeanInfo(located).getDescription());
		assertEquals("plain", server.getAttribute(located, "name"));

		// Plain still registers when no descriptor applies to it, but it exposes no attributes.
		ObjectName plain = exporter.registerBean(new Plain(), "test:name=plain");
		assertTrue(server.isRegistered(plain));
		assertEquals(0, server.getMBeanInfo(plain).getAttributes().length);
	}

	@Test
	public void exportsAllPropertiesAndMethods() throws Exception {
		// Switches the shared exporter to expose every bean property as an attribute and the
		// public methods as operations. Methods from Object such as hashCode are left out.
		exporter.exportAllMethodProperty();
		ObjectName name = exporter.registerBean(new Plain(), "test:name=whole");
		MBeanInfo info = server.getMBeanInfo(name);
		Set<String> attributes = new HashSet<String>();
		for (MBeanAttributeInfo attribute : info.getAttributes()) {
			attributes.add(attribute.getName());
		}
		Set<String> operations = new HashSet<String>();
		for (MBeanOperationInfo operation : info.getOperations()) {
			operations.add(operation.getName());
		}
		assertTrue(attributes.contains("name"));
		assertTrue(operations.containsAll(Arrays.asList("getName", "setName", "greet")));
		assertFalse(operations.contains("hashCode"));
		server.setAttribute(name, new Attribute("name", "changed"));
		assertEquals("changed", server.getAttribute(name, "name"));
		// Signatures name parameter types by their class name, so String is given as
		// java.lang.String.
		assertEquals("hello you", server.invoke(name, "greet", new Object[] { "you" },
				new String[] { String.class.getName() }));
	}

	@Test
	public void registersAnMBeanAsItIs() throws Exception {
		// Standard implements an interface named after it with the MBean suffix, so the server
		// sees a standard MBean and capitalises its attribute as Value.
		ObjectName name = exporter.registerBean(new Standard(), "test:name=standard");
		assertEquals(7, server.getAttribute(name, "Value"));
	}

	@Test
	public void namesBeansByDefaultAndKeepsANameInUse() throws Exception {
		// A null name or a string that is not a valid object name falls back to the exporter's
		// package domain plus the simple class name and a running index. Here the index goes from
		// 0 to 1.
		assertEquals(new ObjectName("org.quademex.jmx:name=Named[0]"), exporter.registerBean(new Named(), (ObjectName) null));
		assertEquals(new ObjectName("org.quademex.jmx:name=Named[1]"), exporter.registerBean(new Named(), "not a name"));

		Counter first = new Counter();
		first.setCount(1);
		ObjectName name = exporter.registerBean(first, "test:name=taken");
		// Registering a second bean under a name already in use returns that name and keeps the
		// first bean, whose count of 1 is still served.
		assertEquals(name, exporter.registerBean(new Counter(), name));
		assertEquals(1, server.getAttribute(name, "count"));
	}

	@Test
	public void initializesUnregistersAndDestroys() throws Exception {
		Map<String, Object> beans = new LinkedHashMap<String, Object>();
		beans.put("test:name=a", new Plain());
		beans.put("test:name=b", new Plain());
		// Map keys are object-name strings, and initialize registers each value under its key.
		exporter.setInitializingExportBeans(beans);
		exporter.initialize();
		ObjectName a = new ObjectName("test:name=a");
		ObjectName b = new ObjectName("test:name=b");
		assertArrayEquals(new boolean[] { true, true }, new boolean[] { server.isRegistered(a), server.isRegistered(b) });

		exporter.unregisterMBean(a);
		assertArrayEquals(new boolean[] { false, true }, new boolean[] { server.isRegistered(a), server.isRegistered(b) });
		// destroy unregisters what remains, here only b, since a was already removed.
		exporter.destroy();
		assertFalse(server.isRegistered(b));
	}
}
