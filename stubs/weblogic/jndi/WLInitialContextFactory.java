package weblogic.jndi;

import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stand-in for WebLogic's JNDI naming, which no registry serves: chosen through
 * java.naming.factory.initial, its context answers java:comp/env/jmx/runtime with the runtime
 * MBeanServer that it makes, and other names with NameNotFoundException.
 */
public class WLInitialContextFactory implements InitialContextFactory {

	public static final MBeanServer RUNTIME_MBEAN_SERVER = MBeanServerFactory.newMBeanServer();

	/**
	 * Ignores the environment; WebLogic's factory uses it to reach a server.
	 */
	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		return new InitialContext(true) {
			@Override
			public Object lookup(String name) throws NamingException {
				if ("java:comp/env/jmx/runtime".equals(name)) {
					return RUNTIME_MBEAN_SERVER;
				}
				throw new NameNotFoundException(name);
			}
		};
	}
}
