package com.zalberio.midev.logging;

import java.util.logging.Level;

/**
 * A logger that hands its messages on to java.util.logging; debug is logged at FINE.
 */
public final class Logger {

	private final java.util.logging.Logger m_logger;
	
	Logger(java.util.logging.Logger logger) {
		m_logger = logger;
	}
	
	public boolean isDebugEnabled() {
		return m_logger.isLoggable(Level.FINE);
	}
	
	public void debug(String message) {
		m_logger.fine(message);
	}
	
	public void info(String message) {
		m_logger.info(message);
	}
	
	public void warn(String message) {
		m_logger.warning(message);
	}
	
	public void error(String message) {
		m_logger.severe(message);
	}
	
}
