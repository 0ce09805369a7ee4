package com.zalberio.midev.repository;

/**
 * An unchecked exception of the Repository.
 */
public class RepositoryRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	public RepositoryRuntimeException(String message) {
		super(message);
	}
	
}
