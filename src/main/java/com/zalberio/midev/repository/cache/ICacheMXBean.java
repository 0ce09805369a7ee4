/*
 * Exposes the resource cache over JMX: its counters, size, capacity, cached names, update check
 * policy and expiry, with operations to change them.
 */
package com.zalberio.midev.repository.cache;

/**
 * The management interface of the {@link ResourceCache}.
 */
public interface ICacheMXBean {

	long getHitCount();
	
	long getMissCount();
	
	long getRequestCount();
	
	void clear();
	
	void remove(String path);
	
	int getUpdateCheckPolicy();
	
	void setUpdateCheckPolicy(int policy);
	
	long getLoadCount();
	
	long getCapacity();
	
	String[] listCachedResourceNames();
	
	double getHitRate();
	
	double getMissRate();
	
	long getSize();
	
	/**
	 * The tests expect a capacity change to empty the cache.
	 */
	void changeCapacity(long capacity);
	
	long getExpire();
	
	void setExpire(long expire);
	
}
