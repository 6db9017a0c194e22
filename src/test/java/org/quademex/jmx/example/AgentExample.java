package org.quademex.jmx.example;

import org.quademex.jmx.MBeanExporter;
import org.quademex.jmx.MBeanServerConnectionFactory;
import org.quademex.jmx.Settings;
import org.quademex.jmx.log4j.LoggingConfig;

/**
 * A caller of the library: starts the JMX agent from the settings named by the system property
 * com.sun.management.config.file, exports two beans and runs until it is stopped.
 */
public class AgentExample {

	public static void main(String[] args) throws InterruptedException {
		final MBeanServerConnectionFactory agent = new MBeanServerConnectionFactory();
		agent.start();
		// Stops the agent when the JVM shuts down, as on Ctrl-C.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				agent.stop();
			}
		});

		MBeanExporter exporter = MBeanExporter.getInstance();
		exporter.registerBean(new LoggingConfig(), "org.quademex.jmx.example:name=LoggingConfig");
		exporter.registerBean(new Greeter(), "org.quademex.jmx.example:name=Greeter");

		// Reads the same config file as the agent, so the printed addresses match what it serves.
		Settings settings = new Settings();
		System.out.println("JMX agent: service:jmx:" + settings.getServerProtocol() + "://"
				+ settings.getServerHost() + ":" + settings.getServerPort());
		System.out.println("HTML adaptor: http://" + settings.getServerHost() + ":" + settings.getHttpPort() + "/");
		System.out.println("Stop with Ctrl-C.");
		// Joining its own thread blocks for good; only JVM shutdown ends the program.
		Thread.currentThread().join();
	}
}
