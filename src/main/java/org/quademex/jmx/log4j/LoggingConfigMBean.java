/*
 * Management interface of LoggingConfig; each method is an MBean operation taking a logger name,
 * or a name filter for getLoggers.
 */
package org.quademex.jmx.log4j;

public interface LoggingConfigMBean {

	public String[] getLoggers(String filter);

	public void assignInfoLevel(String target);

	public void assignWarnLevel(String target);

	public void assignErrorLevel(String target);

	public void assignDebug(String target);

	public void assignFatalLevel(String target);

	public void assignTraceLevel(String target);

	public void deactivateLogging(String target);

	public void resetConfiguration();

}
