/*
 * Stand-in for the JDK 8 internal class com.sun.istack.internal.logging.Logger,
 * which later JDKs no longer ship and no registry serves.
 * Only the members that syvoVia calls; the messages go on to java.util.logging.
 */
package com.sun.istack.internal.logging;

public class Logger {
	private final java.util.logging.Logger logger;

	private Logger(Class<?> clazz) {
		logger = java.util.logging.Logger.getLogger(clazz.getName());
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void warning(String message) {
		logger.warning(message);
	}
}
