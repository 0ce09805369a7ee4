package com.zalberio.midev.repository;

import java.util.Calendar;

/**
 * A resource that can be kept in the {@link com.zalberio.midev.repository.cache.ResourceCache}.
 */
public interface ICacheableResource {

	/** Returns the copy that the cache stores and hands out. */
	ICacheableResource getCopy();
	
	String getId();
	
	String getPath();
	
	String getType();
	
	Calendar getLastModified();
	
	boolean isModified();
	
	/** Returns true if the resource was modified in the repository that the session belongs to. */
	boolean isModified(Session session);
	
}
