package com.zalberio.midev.repository;

/**
 * Thrown when a node type cannot be registered or looked up.
 */
public class NodeTypeRegistrationException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public NodeTypeRegistrationException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
