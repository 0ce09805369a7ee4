package com.zalberio.midev.logging;

/**
 * Creates the {@link Logger} of a class.
 */
public final class LoggerFactory {

	/**
	 * Private constructor because this is a static facade.
	 */
	private LoggerFactory() {
		
	}
	
	public static Logger getLogger(Class<?> clazz) {
		return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
	}
	
}
