/*
 * Exposes log4j control as an MBean: operations set the level of a named logger, list the names of
 * current loggers and reload the default configuration. Each assign method delegates to
 * assignLogLevel with a fixed level, and deactivateLogging uses Level.OFF. The class keeps no
 * state of its own and acts on the global LogManager repository.
 */
package org.quademex.jmx.log4j;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.Loader;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggerRepository;
import org.quademex.core.util.StringUtils;

public class LoggingConfig implements LoggingConfigMBean {

	public LoggingConfig() {
	}

	@Override
	public void assignDebug(String target) {
		assignLogLevel(target, Level.DEBUG);
	}

	@Override
	public void assignErrorLevel(String target) {
		assignLogLevel(target, Level.ERROR);
	}

	@Override
	public void assignFatalLevel(String target) {
		assignLogLevel(target, Level.FATAL);
	}

	@Override
	public void assignInfoLevel(String target) {
		assignLogLevel(target, Level.INFO);
	}

	@Override
	public void assignTraceLevel(String target) {
		assignLogLevel(target, Level.TRACE);
	}

	@Override
	public void assignWarnLevel(String target) {
		assignLogLevel(target, Level.WARN);
	}

	@Override
	public void deactivateLogging(String target) {
		assignLogLevel(target, Level.OFF);
	}

	@Override
	public String[] getLoggers(String filter) {
		LoggerRepository repository = LogManager.getLoggerRepository();
		Enumeration loggers = repository.getCurrentLoggers();
		List<String> ret = new ArrayList<String>();
		while (loggers.hasMoreElements()) {
			Logger logger = (Logger) loggers.nextElement();
			String loggerName = logger.getName();
			// An empty filter lists every logger; otherwise matching is a case-sensitive substring
			// test, so filter jmx matches org.quademex.jmx.log4j. The root logger is not returned
			// by getCurrentLoggers.
			if (StringUtils.isEmpty(filter) || (StringUtils.notEmpty(filter) && loggerName.contains(filter))) {
				ret.add(loggerName);
			}
		}
		return ret.toArray(new String[ret.size()]);
	}

	@Override
	public void resetConfiguration() {
		// Resetting clears levels and appenders, including those set through the assign methods,
		// before the classpath file is applied again; log4j.xml is used over log4j.properties when
		// both exist.
		LogManager.resetConfiguration();
		URL url = Loader.getResource("log4j.xml");
		if (url == null) {
			url = Loader.getResource("log4j.properties");
		}
		if (url != null) {
			LogLog.debug("Using URL [" + url + "] for automatic log4j configuration.");
			try {
				OptionConverter.selectAndConfigure(url, null, LogManager.getLoggerRepository());
			} catch (NoClassDefFoundError e) {
				LogLog.warn("Error during default initialization", e);
			}
		} else {
			LogLog.debug("Could not find log4j configuration resource.");
		}
	}

	private void assignLogLevel(String target, Level level) {
		// LogManager.getLogger creates the logger when it does not exist yet, so a misspelled name
		// silently gets a new logger with this level.
		LogManager.getLogger(target).setLevel(level);
	}
}
