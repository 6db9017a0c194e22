/*
 * Reads the JMX settings from a properties file found at construction and gives typed values with
 * defaults. The file is named by the com.sun.management.config.file system property, or else is
 * jmx.properties. Each lookup checks the file first and then system properties. Each getter
 * replaces a missing or out-of-range value with a fixed default.
 */
package org.quademex.jmx;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quademex.core.util.ResourceUtils;
import org.quademex.core.util.StringUtils;
import org.quademex.core.util.TypeConverter;

public class Settings
{
	private static final Log logger = LogFactory.getLog(Settings.class);

	public static final String SERVER_PLATFORM = "jmx.server.platform";

	public static final String SERVER_PROTOCOL = "jmx.server.serviceURL.protocol";

	public static final String SERVER_HOST = "jmx.server.serviceURL.host";

	public static final String SERVER_PORT = "jmx.server.serviceURL.port";

	public static final String SERVER_URLPATH = "jmx.server.serviceURL.urlPath";

	public static final String SERVER_NAMINGPORT = "jmx.server.serviceURL.namingPort";

	public static final String SERVER_HTTP_PORT = "jmx.server.http.port";

	public static final String REMOTE_SSL = "jmx.remote.ssl";

	public static final String REMOTE_AUTHENTICATE = "jmx.remote.authenticate";

	public static final String REMOTE_ACCESSFILE = "jmx.remote.x.access.file";

	public static final String REMOTE_PASSWORDFILE = "jmx.remote.x.password.file";

	/**
	 * Null when neither file could be loaded, and then every lookup uses system properties alone.
	 */
	private Properties prop;

	public Settings()
	{
		loadProperties();
	}

	public String getServerPlatform()
	{
		return getProperty(SERVER_PLATFORM);
	}

	public String getServerProtocol()
	{
		String protocol = getProperty(SERVER_PROTOCOL);

		if(StringUtils.hasText(protocol))
		{
			return protocol;
		}

		return "jmxmp";
	}

	public String getServerHost()
	{
		String serverHost = getProperty(SERVER_HOST);

		if(StringUtils.hasText(serverHost))
		{
			return serverHost;
		}

		// Without a configured host the local host name is used, and localhost if that name cannot
		// be resolved.
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch(UnknownHostException ignore)
		{
			return "localhost";
		}
	}

	public int getServerPort()
	{
		// Accepts 0 to 65535; the -1 fallback or a value such as 70000 gives 8842, and the naming
		// and HTTP ports follow the same rule with 8843 and 0.
		int serverPort = TypeConverter.toInt(getProperty(SERVER_PORT), -1);

		if(serverPort <= 65535 && serverPort >= 0)
		{
			return serverPort;
		}

		return 8842;
	}

	public String getServerUrlPath()
	{
		String urlPath = getProperty(SERVER_URLPATH);

		if(StringUtils.hasText(urlPath))
		{
			return urlPath;
		}

		return "";
	}

	public int getServerNamingPort()
	{
		int namingPort = TypeConverter.toInt(getProperty(SERVER_NAMINGPORT), -1);

		if(namingPort <= 65535 && namingPort >= 0)
		{
			return namingPort;
		}

		return 8843;
	}

	public int getHttpPort()
	{
		int httpPort = TypeConverter.toInt(getProperty(SERVER_HTTP_PORT), -1);

		if(httpPort <= 65535 && httpPort >= 0)
		{
			return httpPort;
		}

		// 0 tells addAdapters in the connection factory to start no HTML adaptor.
		return 0;
	}

	public boolean isRemoteSSL()
	{
		// Both flags default to false when unset.
		return TypeConverter.toBoolean(getProperty(REMOTE_SSL), false);
	}

	public boolean isRemoteAuthenticate()
	{
		return TypeConverter.toBoolean(getProperty(REMOTE_AUTHENTICATE), false);
	}

	public String getRemoteAccessFile()
	{
		return getProperty(REMOTE_ACCESSFILE);
	}

	public String getRemotePasswordFile()
	{
		return getProperty(REMOTE_PASSWORDFILE);
	}

	public String getProperty(String propertyName)
	{
		String result = null;

		// A value in the file wins over a system property of the same name; only a missing key
		// falls through.
		if(prop != null)
		{
			result = prop.getProperty(propertyName);
		}

		if(result == null)
		{
			result = System.getProperty(propertyName);
		}

		return result;
	}

	public Properties getProperties()
	{
		// Returns the field as is, which is null when no file loaded.
		return prop;
	}

	private void loadProperties()
	{
		String configFileName = System.getProperty("com.sun.management.config.file");

		if(StringUtils.hasText(configFileName))
		{
			try
			{
				prop = ResourceUtils.getResourceAsProperties(configFileName, getClass());
				// A successful load of the named file skips the jmx.properties fallback; a failed
				// one is logged and falls through to it.
				return;
			}
			catch(Exception e)
			{
				if(logger.isErrorEnabled())
				{
					logger.error(configFileName + " not found!", e);
				}
			}
		}
		else if(logger.isDebugEnabled())
		{
			logger.debug("System Property [com.sun.management.config.file] not configed");
		}

		// fall back to the default resource on the classpath
		configFileName = "jmx.properties";

		try
		{
			// If this load fails too, prop stays null.
			prop = ResourceUtils.getResourceAsProperties(configFileName, getClass());
		}
		catch(Exception e)
		{
			if(logger.isErrorEnabled())
			{
				logger.error(configFileName + " not found!");
			}
		}
	}
}
