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
		log(Level.FINE, message);
	}
	
	public void info(String message) {
		log(Level.INFO, message);
	}
	
	public void warn(String message) {
		log(Level.WARNING, message);
	}
	
	public void error(String message) {
		log(Level.SEVERE, message);
	}
	
	// The source is the logger's class, not this wrapper that java.util.logging would find.
	private void log(Level level, String message) {
		m_logger.logp(level, m_logger.getName(), null, message);
	}
	
}
