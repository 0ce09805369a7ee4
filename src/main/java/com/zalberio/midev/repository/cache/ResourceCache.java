/*
 * Keeps named repository resources in a size-bounded Guava cache and exposes its statistics and
 * settings through JMX. The constructor reads the settings, builds the cache and then registers
 * the MXBean, in that order, because the cache needs the capacity and the bean name needs the
 * cache name. Callers try get first, and on a null result they load the resource themselves and
 * hand it to put. Under the selected policy, get either trusts the entry, asks it whether it
 * changed, or asks only after the expire interval has passed. Changing the policy, capacity or
 * expire persists the settings back to the config file when there is one.
 */
package com.zalberio.midev.repository.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.zalberio.midev.logging.Logger;
import com.zalberio.midev.logging.LoggerFactory;
import com.zalberio.midev.repository.ICacheableResource;
import com.zalberio.midev.repository.ResourceNotFoundException;
import com.zalberio.midev.repository.Session;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.Calendar;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.io.IOUtils;

public final class ResourceCache implements ICacheMXBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceCache.class);

    public static final String PROPERTY_KEY_CONFIG = "repository.cache.config";
    public static final String PROPERTY_KEY_CAPACITY = "repository.cache.capacity";
    public static final String PROPERTY_KEY_POLICY = "repository.cache.policy";
    public static final String PROPERTY_KEY_EXPIRE = "repository.cache.expire";
    public static final String PROPERTY_KEY_NAME = "repository.cache.name";

    public static final int POLICY_NEVER_CHECK = 0;
    public static final int POLICY_ALWAYS_CHECK = 1;
    public static final int POLICY_CHECK_EXPIRE = 2;

    private final static String DEFAULT_NAME = "Repository";

    /**
     * Replaced by a new instance on clear, so code must go through this field rather than keep its
     * own reference to the cache.
     */
    private Cache<String, ICacheableResource> m_cache;
    private long m_checkExpire;
    /**
     * Counts put calls since the last clear, including puts that overwrite an existing key;
     * Guava's own load statistics are not used.
     */
    private long m_loadCount;
    private long m_capacity;
    /**
     * The initializer is overwritten by loadConfig in the constructor, so the effective default
     * comes from the getLong fallback there.
     */
    private int m_checkPolicy = POLICY_ALWAYS_CHECK;
    /**
     * Set only after a config source loaded successfully; while it is null, saveConfig writes
     * nothing.
     */
    private String m_config = null;
    private String m_name;

    public ResourceCache() {
        loadConfig();
        LOGGER.info("Creating resource cache with maximum capacity: " + m_capacity);
        m_cache = newCache(m_capacity);
        registerMXBean(m_name);
    }

    public ICacheableResource get(String name, Session session) throws Exception {
        // A trailing slash is rejected with an exception, while a valid name that is simply absent
        // yields null.
        if (name == null || name.isEmpty() || name.endsWith("/")) {
            throw new ResourceNotFoundException("Resource name is invalid - '" + name + "'.");
        }
		
        
        // Because the cache records stats, this lookup is what feeds the hit and miss counters.
        ICacheableResource resource = m_cache.getIfPresent(name);
        if (resource == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Resource not found in cache - " + name);
            }
            // Null tells the caller to load the resource and put it back.
            return null;
        }
		
        // check if it needs to be updated /reloaded
        if (getUpdateCheckPolicy()==POLICY_ALWAYS_CHECK) {
			
            // compare dates
            if (resource.isModified(session)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Resource modified - " + name);
                }
				
                // we remove it so it will be reloaded
                remove(name);
                return null;
            }
        }else if (getUpdateCheckPolicy()==POLICY_CHECK_EXPIRE) {
            // Entries stored while another policy was active are not wrapped, so they are dropped
            // here and get wrapped on their next put.
            if (!(resource instanceof TimestampWrapper)) {
                remove(name);
                return null;
            }			
            // check expire time
            if ((System.currentTimeMillis() - ((TimestampWrapper)resource).getLastChecked()) >= m_checkExpire) {
                if (resource.isModified(session)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Resource modified - " + name);
                    }
                    // we remove it so it will be reloaded
                    remove(name);
                    return null;
                }else {
                    ((TimestampWrapper)resource).setLastChecked(System.currentTimeMillis());
                }
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Resource found in cache - " + name);
        }
        // POLICY_NEVER_CHECK reaches this line directly, without any modification check.
        return resource.getCopy();
    }

    public void put(String name, ICacheableResource cacheableResource) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Resource added to cache - " + name);
        }
        if (cacheableResource == null) {
            throw new IllegalArgumentException("Resource cannot be null.");
        }
        // The stored entry starts its expire interval at put time, since the wrapper stamps itself
        // on construction.
        if (getUpdateCheckPolicy()==POLICY_CHECK_EXPIRE) {
            cacheableResource = new TimestampWrapper(cacheableResource.getCopy());
        }else {
            cacheableResource = cacheableResource.getCopy();
        }
        m_cache.put(name, cacheableResource);
        ++m_loadCount;
    }

    @Override
    public long getHitCount() {
        return m_cache.stats().hitCount();
    }

    @Override
    public long getMissCount() {
        return m_cache.stats().missCount();
    }

    @Override
    public long getRequestCount() {
        return m_cache.stats().requestCount();
    }

    @Override
    public void clear() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Reset the cache.");
        }
        m_loadCount = 0;
        m_cache.invalidateAll();
        m_cache.cleanUp();
        // A fresh instance also resets the hit, miss and request statistics, and it picks up the
        // current m_capacity, which changeCapacity depends on.
        m_cache = newCache(m_capacity);
    }

    @Override
    public void remove(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Path is not specified.");
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Resource removed from cache - " + path);
        }
        if (path.trim().equals("*")) {
            m_cache.invalidateAll();
        }else if (path.endsWith("*")) {
            path = path.substring(0, path.length()-1);
            for (String key:m_cache.asMap().keySet()) {
                if (key.startsWith(path)) {
                    m_cache.invalidate(key);
                }
            }
        }else {
            m_cache.invalidate(path);
        }
        m_cache.cleanUp();
    }

    @Override
    public int getUpdateCheckPolicy() {
        return m_checkPolicy;
    }

    @Override
    public void setUpdateCheckPolicy(int policy) {
        // Only 0, 1 and 2 are accepted here, and the change is persisted at once.
        if (policy<POLICY_NEVER_CHECK || policy>POLICY_CHECK_EXPIRE) {
            throw new IllegalArgumentException("Invalid policy. It should be 0, 1 or 2.");
        }
        m_checkPolicy = policy;
        saveConfig();
    }

    @Override
    public long getLoadCount() {
        return m_loadCount;
    }

    @Override
    public long getCapacity() {
        return m_capacity;
    }

    @Override
    public String[] listCachedResourceNames() {
        // Returns a snapshot array, so later cache changes do not alter it.
        return m_cache.asMap().keySet().toArray(new String[0]);
    }

    @Override
    public double getHitRate() {
        return m_cache.stats().hitRate();
    }

    @Override
    public double getMissRate() {
        return m_cache.stats().missRate();
    }

    @Override
    public long getSize() {
        return m_cache.size();
    }

    @Override
    public void changeCapacity(long capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Invalid capacity. It must not be negative.");
        }
        m_capacity = capacity;
        // Guava fixes the maximum size when the cache is built, so a new capacity takes effect
        // only through clear, which drops every entry.
        clear();
        saveConfig();
    }

    @Override
    public long getExpire() {
        return m_checkExpire;
    }

    @Override
    public void setExpire(long expire) {
        if (expire < 0) {
            throw new IllegalArgumentException("Invalid expire. It must not be negative.");
        }
        m_checkExpire = expire;
        saveConfig();
    }
    
    public String getName(){
        return m_name;
    }
    
    /**
     * Precedence rises from built-in defaults to the config file to system properties. Example: a
     * file capacity of 200 with -Drepository.cache.capacity=1000 gives 1000, and a non-numeric
     * value falls back to 500.
     */
    private void loadConfig() {
        Properties configs = new Properties();
        String config = System.getProperty(PROPERTY_KEY_CONFIG);
        if (config!= null && !config.isEmpty()) {
            InputStream in = null;
            try {
                // A source with the "classpath:" prefix is read as a class-loader resource. Any
                // failure, including a missing resource, is logged, and the defaults are kept.
                if (config.startsWith("classpath:")){
                    in = getClass().getClassLoader().getResourceAsStream(config.substring("classpath:".length()));
                }else {
                    in = new FileInputStream(config);
                }
                configs.load(in);
                m_config = config;
            } catch (Exception ex) {
                LOGGER.warn("Cannot load cache config '"+config+"' - "+ex.getMessage()+". The default is used.");
            }finally {
                IOUtils.closeQuietly(in);
            }
        }
        String name = configs.getProperty(PROPERTY_KEY_NAME,DEFAULT_NAME);
        String capacity = configs.getProperty(PROPERTY_KEY_CAPACITY);
        String policy = configs.getProperty(PROPERTY_KEY_POLICY);
        String expire = configs.getProperty(PROPERTY_KEY_EXPIRE);
        name = System.getProperty(PROPERTY_KEY_NAME, name);
        capacity = System.getProperty(PROPERTY_KEY_CAPACITY, capacity);
        policy = System.getProperty(PROPERTY_KEY_POLICY, policy);
        expire = System.getProperty(PROPERTY_KEY_EXPIRE, expire);
        m_capacity = getLong(capacity, 500);
        m_checkPolicy = (int)getLong(policy, POLICY_ALWAYS_CHECK);
        m_checkExpire = getLong(expire, 1000);
        m_name = name;        
    }
	
    private void saveConfig() {
        // Classpath sources cannot be written, so only file-based configs are persisted. The file
        // is rewritten with just these keys, and the name key is written only when it differs from
        // the default.
        if (m_config == null || m_config.startsWith("classpath")) {
            LOGGER.warn("Cannot persist cache configuration to "+m_config);
            return;
        }
        OutputStream out = null;
        try {
            Properties configs = new Properties();
            configs.put(PROPERTY_KEY_CAPACITY, String.valueOf(m_capacity));
            configs.put(PROPERTY_KEY_POLICY, String.valueOf(m_checkPolicy));
            configs.put(PROPERTY_KEY_EXPIRE, String.valueOf(m_checkExpire));
            if (!DEFAULT_NAME.equals(m_name)){
                configs.put(PROPERTY_KEY_NAME, m_name);
            }
            out = new FileOutputStream(m_config);
            configs.store(out, null);            
            LOGGER.info("Persist cache configuration to "+m_config);
        } catch (IOException exp) {
            LOGGER.error("Cannot persist cache configuration to "+m_config+" - "+exp.getMessage());
        } finally {
            IOUtils.closeQuietly(out);
        }
    }
    
    /**
     * A capacity of 0 yields a cache that retains no entries, so every get misses.
     */
    private Cache<String, ICacheableResource> newCache(long capacity) {
        return CacheBuilder.newBuilder()
        .maximumSize(capacity)
        .recordStats()
        .build();        
    }
	
    private void registerMXBean(String cachename) {
        // With the default name, this builds "Spatial Server:type=Repository,name=Cache". If that
        // name is already registered, this instance is not exposed. Any failure is only logged, so
        // construction still succeeds.
        String name = String.format("%s:type=%s,name=%s","Spatial Server", cachename, "Cache");
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName mxBeanName = new ObjectName(name);
            if (!server.isRegistered(mxBeanName)) {
                server.registerMBean(this, mxBeanName);
            }
        } catch (Throwable ex) {
            LOGGER.warn("Unable to register cache JMX beans - "+ex.getMessage());
        }                    
    }
    
    /**
     * A null, empty or non-numeric value makes parseLong throw, so def is returned.
     */
    private long getLong(String value, long def) {
        try {
            return Long.parseLong(value);
        }catch (Exception exp) {
            return def;
        }
    }
	/**
	 * A timestamp wrapper. It is used to implement the policy of checking with expire
	 *
	 */
    class TimestampWrapper implements ICacheableResource {
        /**
         * Holds the wall-clock milliseconds of creation or of the last isModified check that found
         * no change.
         */
        long m_lastChecked = 0;
        ICacheableResource m_value;

        TimestampWrapper(ICacheableResource value) {
            m_value = value;
            m_lastChecked = System.currentTimeMillis();
        }

        /**
         * Returns the inner resource's copy, so callers of get receive the unwrapped resource and
         * never see the wrapper.
         */
        public ICacheableResource getCopy() {
            return m_value.getCopy();
        }

        public String getId() {
            return m_value.getId();
        }

        public String getPath() {
            return m_value.getPath();
        }

        public String getType() {
            return m_value.getType();
        }

        public Calendar getLastModified() {
            return m_value.getLastModified();
        }

        public boolean isModified() {
            return m_value.isModified();
        }
        
        public boolean isModified(Session session) {
            return m_value.isModified(session);
        }

        long getLastChecked() {
            return m_lastChecked;
        }

        void setLastChecked(long timestamp) {
            m_lastChecked = timestamp;
        }
    }
}
