package com.zalberio.midev.repository;

/**
 * Thrown when a resource cannot be found.
 */
public class ResourceNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public ResourceNotFoundException(String message) {
		super(message);
	}
	
}
