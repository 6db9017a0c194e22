/*
 * Picks the MBean server the JMX code will use. findMBeanServer tries a platform-specific lookup
 * for the two platform names it recognises, either a JNDI lookup or a reflective static call. For
 * any other name, or when that lookup yields null, it falls back to findExistsMBeanServer. Lookup
 * failures are logged and turned into null rather than thrown.
 */
package org.quademex.jmx;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.MBeanServer;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quademex.core.util.ClassUtils;

public class MBeanServerFactory
{
	private static final Log logger = LogFactory.getLog(MBeanServerFactory.class);

	private static final String WeblogicRuntimeMBeanServerJNDIName = "java:comp/env/jmx/runtime";

	public static MBeanServer findMBeanServer(Settings setting)
	{
		String platform = setting.getServerPlatform();

		if("weblogic".equals(platform))
		{
			MBeanServer server = findJndiWeblogicMBeanServer();

			if(server != null)
			{
				return server;
			}
		}
		else if("resin".equals(platform))
		{
			MBeanServer server = findResinMBeanServer();

			if(server != null)
			{
				return server;
			}
		}

		return findExistsMBeanServer();
	}

	public static MBeanServer findJndiWeblogicMBeanServer()
	{
		try
		{
			Context context = new InitialContext();
			// The fixed JNDI name must be bound by the hosting server; any lookup or cast failure
			// returns null.
			return (MBeanServer) context.lookup(MBeanServerFactory.WeblogicRuntimeMBeanServerJNDIName);
		}
		catch(Exception e)
		{
			if(logger.isErrorEnabled())
			{
				logger.error("can not find Weblogic MBeanServer in jndi!", e);
			}

			return null;
		}
	}

	public static MBeanServer findResinMBeanServer()
	{
		try
		{
			String methodName = "com.caucho.jmx.Jmx.getContextMBeanServer()";
			// No target and no arguments are passed, as for a static method named in the string.
			return (MBeanServer) ClassUtils.invokeMethod(null, methodName, new Object[0]);
		}
		catch(Exception e)
		{
			if(logger.isErrorEnabled())
			{
				logger.error("can not find Resin MBeanServer! ", e);
			}

			return null;
		}
	}

	public static MBeanServer findExistsMBeanServer()
	{
		// The JDK factory is fully qualified because this class shares its simple name; a null
		// agent id asks for every server created through it.
		List<MBeanServer> servers = javax.management.MBeanServerFactory.findMBeanServer(null);

		if(servers != null && servers.size() > 0)
		{
			if(servers.size() > 1)
			{
				if(logger.isWarnEnabled())
				{
					logger.warn("Found more than one MBeanServer instance. Returning first from list.");
				}
			}

			return servers.get(0);
		}
		else
		{
			// With none found, the platform MBean server is returned, created on first use.
			return ManagementFactory.getPlatformMBeanServer();
		}
	}
}
