/*
 * Starts and stops a JMX remote connector over an MBean server chosen from the settings, plus an
 * optional HTML adaptor. start() reads one Settings and hands the server to the shared
 * MBeanExporter. It then builds the service URL, which may create an in-process RMI registry, and
 * the connector environment, starts the connector on its own thread, and registers built-in MBeans
 * and adapters. The connector, registry and adapter list are kept in fields so stop() can shut
 * them down in reverse order. Both methods are synchronized on the instance.
 */
package org.quademex.jmx;

import com.sun.jdmk.comm.AuthInfo;
import com.sun.jdmk.comm.CommunicatorServer;
import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.io.IOException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.monitor.CounterMonitor;
import javax.management.monitor.GaugeMonitor;
import javax.management.monitor.StringMonitor;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.timer.Timer;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quademex.core.util.ClassUtils;
import org.quademex.core.util.ResourceUtils;
import org.quademex.core.util.StringUtils;
import org.quademex.core.util.TypeConverter;

public class MBeanServerConnectionFactory
{
	private static final Log logger = LogFactory.getLog(MBeanServerConnectionFactory.class);

	/**
	 * Used only when building the configured URL fails; its registry port is the same as
	 * DEFAULT_NAMING_PORT, so the fallback URL and the fallback registry agree.
	 */
	private static final String DEFAULT_SERVICE_URL = "service:jmx:rmi:///jndi/rmi://localhost:9999/server";

	private static final int DEFAULT_NAMING_PORT = 9999;

	/**
	 * Set in start() and read by stop() and registerInternalMBeans(); stays null if the connector
	 * could not be built.
	 */
	private JMXConnectorServer connectorServer = null;

	/**
	 * Created by createJMXServiceURL only for the rmi protocol or the fallback URL, and unexported
	 * by stop().
	 */
	private Registry rmiRegistry = null;

	/**
	 * Null until addAdapters gets past its port check, which is why stop() tests for null.
	 */
	private List<CommunicatorServer> communicatorServers;

	public synchronized void start()
	{
		Settings setting = new Settings();
		MBeanServer mbeanServer = MBeanServerFactory.findMBeanServer(setting);
		MBeanExporter mbeanExporter = MBeanExporter.getInstance();
		// The exporter is a shared singleton, and registerInternalMBeans reads the server back
		// from it, so this must come before any registration.
		mbeanExporter.setMbeanServer(mbeanServer);
		// For rmi this also creates the registry the URL names, which has to exist before the
		// connector starts and binds into it.
		JMXServiceURL serviceUrl = createJMXServiceURL(setting);
		Map<String, Object> environment = createEnvironment(setting);

		try
		{
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(serviceUrl, environment, mbeanServer);

			// start() runs on its own thread so this method does not wait for it; an IOException
			// there ends only that thread as a RuntimeException and never reaches the catch below.
			Thread connectorThread = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						connectorServer.start();
					}
					catch(IOException ex)
					{
						throw new RuntimeException("Could not start JMX connector server after delay", ex);
					}
				}
			};

			if(logger.isInfoEnabled())
			{
				logger.info("start JMXConnectorServer [" + serviceUrl + "] ");
			}

			connectorThread.setName("JMX Connector Thread [" + serviceUrl + "]");
			connectorThread.setDaemon(false);
			connectorThread.start();
			// May run while the connector is still starting; registration needs only the
			// connectorServer object built above.
			registerInternalMBeans();
			addAdapters(setting);
		}
		catch(IOException e)
		{
			// Only a failure to build the connector lands here, and then neither internal MBeans
			// nor adapters are registered.
			if(logger.isErrorEnabled())
			{
				logger.error("start JMXConnectorServer [" + serviceUrl + "] error !", e);
			}
		}
	}

	public synchronized void stop()
	{
		if(logger.isInfoEnabled())
		{
			logger.info("Stopping JMX connector server");
		}

		// Adapters are stopped first, then the connector, then the registry, undoing start() in
		// reverse.
		if(communicatorServers != null)
		{
			for(CommunicatorServer adapter : communicatorServers)
			{
				adapter.stop();
			}
		}

		if(connectorServer != null)
		{
			try
			{
				connectorServer.stop();
			}
			catch(IOException e)
			{
				if(logger.isErrorEnabled())
				{
					logger.error("stop JMXConnectorServer error !", e);
				}
			}
		}

		if(rmiRegistry != null)
		{
			try
			{
				// Passing true unexports even while calls are in progress, which frees the naming
				// port.
				UnicastRemoteObject.unexportObject(rmiRegistry, true);
			}
			catch(Exception e)
			{
				if(logger.isErrorEnabled())
				{
					logger.error("unexport rmi registry error !", e);
				}
			}
		}
	}

	private void addAdapters(Settings setting)
	{
		int httpAdapterPort = setting.getHttpPort();

		// getHttpPort returns 0 when the port is unset or out of range, so the HTML adaptor stays
		// off unless a port from 1 to 65535 is configured.
		if(httpAdapterPort <= 0) {
			return;
		}
		try
		{
			communicatorServers = new ArrayList<CommunicatorServer>();

			MBeanExporter mbeanExporter = MBeanExporter.getInstance();
			HtmlAdaptorServer httpAdapter = new HtmlAdaptorServer();
			httpAdapter.setPort(httpAdapterPort);
			if(setting.isRemoteAuthenticate() && StringUtils.hasText(setting.getRemotePasswordFile()))
			{
				// the users of the password file log in to the HTML adaptor as they do to the connector
				Properties passwords = ResourceUtils.getResourceAsProperties(setting.getRemotePasswordFile(), getClass());
				// Each key of the password file is a user name and its value the password, e.g.
				// the line user1=pw1 becomes AuthInfo(user1, pw1).
				for(String user : passwords.stringPropertyNames())
				{
					httpAdapter.addUserAuthenticationInfo(new AuthInfo(user, passwords.getProperty(user)));
				}
			}
			// The adaptor is started before it is registered, and it joins the list only after
			// both succeed; any exception is logged and leaves it out.
			httpAdapter.start();
			mbeanExporter.registerBean(httpAdapter, "javax.management:name=HtmlAdaptorServer");
			communicatorServers.add(httpAdapter);
		}
		catch(Exception e)
		{
			if(logger.isErrorEnabled())
			{
				logger.error("add Adapters error!", e);
			}
		}
	}

	private JMXServiceURL createJMXServiceURL(Settings setting)
	{
		String protocol = setting.getServerProtocol();
		String host = setting.getServerHost();
		int port = setting.getServerPort();
		int namingPort = setting.getServerNamingPort();
		String urlPath = setting.getServerUrlPath();

		JMXServiceURL serviceUrl = null;

		try
		{
			if("rmi".equals(protocol))
			{
				urlPath = "/jndi/rmi://" + host + ':' + namingPort + "/JMX";
				rmiRegistry = LocateRegistry.createRegistry(namingPort);
			}
			serviceUrl = new JMXServiceURL(protocol, host, port, urlPath);
		}
		catch(Exception e)
		{
			// Any failure, such as a malformed URL or a naming port already in use, falls back to
			// the default URL and a registry on 9999; if that fails too, null is returned.
			try
			{
				serviceUrl = new JMXServiceURL(DEFAULT_SERVICE_URL);
				rmiRegistry = LocateRegistry.createRegistry(DEFAULT_NAMING_PORT);
			}
			catch(Exception ignore)
			{
			}
		}

		return serviceUrl;
	}

	private Map<String, Object> createEnvironment(Settings setting)
	{
		Map<String, Object> environment = new HashMap<String, Object>();
		// Keys given a typed value here are recorded so that the final copy of the raw properties
		// does not overwrite them with strings.
		Set<String> addedKeys = new HashSet<String>();

		if(setting.isRemoteSSL())
		{
			if(logger.isInfoEnabled())
			{
				logger.info("Activated SSL communication");
			}

			SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
			SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();

			// The default SSL socket factories on both sides make the RMI traffic use the JVM's
			// default SSL settings.
			environment.put("jmx.remote.rmi.client.socket.factory", csf);
			environment.put("jmx.remote.rmi.server.socket.factory", ssf);
			// jmx.remote.ssl is recorded without being put, so its raw string from the file is
			// never copied into the environment.
			addedKeys.add("jmx.remote.ssl");
			addedKeys.add("jmx.remote.rmi.client.socket.factory");
			addedKeys.add("jmx.remote.rmi.server.socket.factory");
		}

		if(setting.isRemoteAuthenticate())
		{
			String accessFile = setting.getRemoteAccessFile();
			String passwordFile = setting.getRemotePasswordFile();

			// Each file path is passed on only when it has text, so the connector reads access
			// rights and passwords from it.
			if(StringUtils.hasText(accessFile))
			{
				environment.put("jmx.remote.x.access.file", accessFile);
				addedKeys.add("jmx.remote.x.access.file");
			}

			if(StringUtils.hasText(passwordFile))
			{
				environment.put("jmx.remote.x.password.file", passwordFile);
				addedKeys.add("jmx.remote.x.password.file");
			}

		}

		// A value such as 30000 is stored as a Long; the -1 fallback or any value of zero or less
		// leaves the key out, and the same rule holds for the next two settings.
		long timeOut = TypeConverter.toLong(setting.getProperty("jmx.remote.x.server.connection.timeout"), -1L);

		if(timeOut > 0)
		{
			environment.put("jmx.remote.x.server.connection.timeout", timeOut);
			addedKeys.add("jmx.remote.x.server.connection.timeout");
		}

		long clientConnectionCheckPeriod = TypeConverter.toLong(
				setting.getProperty("jmx.remote.x.client.connection.check.period"), -1L);

		if(clientConnectionCheckPeriod > 0)
		{
			environment.put("jmx.remote.x.client.connection.check.period", clientConnectionCheckPeriod);
			addedKeys
					.add("jmx.remote.x.client.connection.check.period");
		}

		long notificationFetchTimeout = TypeConverter.toLong(
				setting.getProperty("jmx.remote.x.notification.fetch.timeout"), -1L);

		if(notificationFetchTimeout > 0)
		{
			environment.put("jmx.remote.x.notification.fetch.timeout", notificationFetchTimeout);
			addedKeys.add("jmx.remote.x.notification.fetch.timeout");
		}

		String protocolProviderClassLoader = setting.getProperty("jmx.remote.protocol.provider.class.loader");

		if(StringUtils.hasText(protocolProviderClassLoader))
		{
			try
			{
				Class<?> clazz = ClassUtils.findClass(protocolProviderClassLoader);

				// A class that is not a ClassLoader is skipped without a message; a
				// RuntimeException while loading or constructing it is logged as a warning.
				if(ClassLoader.class.isAssignableFrom(clazz))
				{
					ClassLoader classLoader = (ClassLoader) ClassUtils.newInstance(clazz);
					environment.put("jmx.remote.protocol.provider.class.loader", classLoader);
					addedKeys.add("jmx.remote.protocol.provider.class.loader");
				}
			}
			catch(RuntimeException e)
			{
				if(logger.isWarnEnabled())
				{
					logger.warn("load jmx.remote.protocol.provider.class.loader error!", e);
				}
			}
		}

		String protocolProviderPkgs = setting.getProperty("jmx.remote.protocol.provider.pkgs");

		if(StringUtils.hasText(protocolProviderPkgs))
		{
			environment.put("jmx.remote.protocol.provider.pkgs", protocolProviderPkgs);
			addedKeys.add("jmx.remote.protocol.provider.pkgs");
		}

		// Only the loaded file's properties are copied here, not system properties, and
		// getProperties() is null when no file loaded.
		Properties prop = setting.getProperties();

		if(prop != null)
		{
			Enumeration<?> propNames = prop.propertyNames();

			while(propNames.hasMoreElements())
			{
				String key = TypeConverter.toString(propNames.nextElement());
				String value = prop.getProperty(key);

				// Empty values are skipped and other keys go in as plain strings, e.g. a file line
				// foo=bar adds foo with the value bar.
				if(!addedKeys.contains(key) && !StringUtils.isEmpty(value))
				{
					environment.put(key, value);
				}
			}
		}

		return environment;
	}

	private void registerInternalMBeans()
	{
		MBeanExporter mbeanExporter = MBeanExporter.getInstance();
		// The current finder class is saved so the finally block can restore it even if a
		// registration throws.
		Class<? extends DynamicMBeanResourceFinder> dynamicMBeanResourceFinderClass = mbeanExporter
				.getDynamicMBeanResourceFinderClass();

		try
		{
			// The server itself, the connector and new monitor and timer services are all exported
			// under fixed names while WholeDynamicMBeanResourceFinder is in place; later
			// registrations see the restored finder.
			mbeanExporter.setDynamicMBeanResourceFinderClass(WholeDynamicMBeanResourceFinder.class);
			mbeanExporter.registerBean(mbeanExporter.getMbeanServer(), "javax.management:name=MBeanServer");
			mbeanExporter.registerBean(connectorServer, "javax.management:name=JMXConnectorServer");
			mbeanExporter.registerBean(new CounterMonitor(), "javax.management:name=CounterMonitor");
			mbeanExporter.registerBean(new GaugeMonitor(), "javax.management:name=GaugeMonitor");
			mbeanExporter.registerBean(new StringMonitor(), "javax.management:name=StringMonitor");
			mbeanExporter.registerBean(new Timer(), "javax.management:name=Timer");
		}
		finally
		{
			mbeanExporter.setDynamicMBeanResourceFinderClass(dynamicMBeanResourceFinderClass);
		}
	}
}
