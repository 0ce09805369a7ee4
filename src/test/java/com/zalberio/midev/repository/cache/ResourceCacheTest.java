/*
 * Tests the resource cache: how each update check policy decides whether a cached entry comes
 * back, how the counters advance, wildcard removal, management through the platform MBean server,
 * and a properties configuration file named by a system property. TestResource keys itself by its
 * path and carries a flag that the tests set to mark it modified.
 */
package com.zalberio.midev.repository.cache;

import static org.junit.jupiter.api.Assertions.*;

import com.zalberio.midev.repository.ICacheableResource;
import com.zalberio.midev.repository.ResourceNotFoundException;
import com.zalberio.midev.repository.Session;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;

import javax.management.JMX;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ResourceCacheTest {

	/** A resource whose modification the test sets; the example uses it too. */
	public static class TestResource implements ICacheableResource {
		final String m_path;
		boolean m_modified;
		
		public TestResource(String path) {
			m_path = path;
		}
		
		public ICacheableResource getCopy() {
			// Returning itself lets the tests use assertSame and lets a later change to the flag
			// show through the cached entry.
			return this;
		}
		
		public String getId() {
			return m_path;
		}
		
		public String getPath() {
			return m_path;
		}
		
		public String getType() {
			return "test";
		}
		
		public Calendar getLastModified() {
			return null;
		}
		
		public boolean isModified() {
			return m_modified;
		}
		
		public boolean isModified(Session session) {
			return m_modified;
		}
	}
	
	@AfterEach
	void tearDown() {
		// System properties are global to the JVM, so they are cleared for the next test.
		System.clearProperty(ResourceCache.PROPERTY_KEY_CONFIG);
		System.clearProperty(ResourceCache.PROPERTY_KEY_NAME);
	}
	
	@Test
	void updateCheckPolicies() throws Exception {
		ResourceCache cache = new ResourceCache();
		TestResource resource = new TestResource("/a");
		
		cache.setUpdateCheckPolicy(ResourceCache.POLICY_NEVER_CHECK);
		cache.put("/a", resource);
		resource.m_modified = true;
		// With checking off, the modified resource is still returned.
		assertSame(resource, cache.get("/a", null));
		
		cache.setUpdateCheckPolicy(ResourceCache.POLICY_ALWAYS_CHECK);
		assertNull(cache.get("/a", null));
		resource.m_modified = false;
		cache.put("/a", resource);
		assertSame(resource, cache.get("/a", null));
		
		cache.setUpdateCheckPolicy(ResourceCache.POLICY_CHECK_EXPIRE);
		cache.setExpire(60000);
		assertNull(cache.get("/a", null));
		cache.put("/a", resource);
		resource.m_modified = true;
		// Within the 60000 ms window the entry is expected back without a check, even though the
		// flag is set.
		assertSame(resource, cache.get("/a", null));
		cache.setExpire(0);
		// With zero expiry the entry is due for a check, finds the flag set and is expected to
		// give null.
		assertNull(cache.get("/a", null));
		
		assertNull(cache.get("/none", null));
		// Trace: all six gets of /a count as hits, whether they returned the resource or null; the
		// get of /none is the only miss; the three puts are the loads.
		assertEquals(6, cache.getHitCount());
		assertEquals(1, cache.getMissCount());
		assertEquals(3, cache.getLoadCount());
		// A path ending in a slash is expected to throw rather than miss, and policy 3 falls
		// outside the named constants.
		assertThrows(ResourceNotFoundException.class, () -> cache.get("/dir/", null));
		assertThrows(IllegalArgumentException.class, () -> cache.setUpdateCheckPolicy(3));
	}
	
	@Test
	void remove() {
		ResourceCache cache = new ResourceCache();
		for (String name : new String[] { "/a/1", "/a/2", "/b/1" }) {
			cache.put(name, new TestResource(name));
		}
		cache.remove("/a/1");
		assertEquals(Arrays.asList("/a/2", "/b/1"), sorted(cache.listCachedResourceNames()));
		// A trailing asterisk is expected to remove every path with that prefix, and a lone
		// asterisk to remove all.
		cache.remove("/a*");
		assertEquals(Arrays.asList("/b/1"), sorted(cache.listCachedResourceNames()));
		cache.remove("*");
		assertEquals(0, cache.getSize());
	}
	
	private static java.util.List<String> sorted(String[] names) {
		Arrays.sort(names);
		return Arrays.asList(names);
	}
	
	@Test
	void managedOverJmx() throws Exception {
		// Set before construction; the test then finds the bean under an ObjectName whose type key
		// is this name.
		System.setProperty(ResourceCache.PROPERTY_KEY_NAME, "Managed");
		ResourceCache cache = new ResourceCache();
		cache.put("/a", new TestResource("/a"));
		ICacheMXBean bean = JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
				new ObjectName("Spatial Server:type=Managed,name=Cache"), ICacheMXBean.class);
		assertEquals(1, bean.getSize());
		bean.changeCapacity(10);
		assertEquals(10, cache.getCapacity());
		// A capacity change through the proxy is expected to reach this cache and empty it.
		assertEquals(0, cache.getSize());
	}
	
	@Test
	void configFile(@TempDir Path folder) throws Exception {
		Path config = folder.resolve("cache.properties");
		Files.writeString(config, "repository.cache.capacity=7\nrepository.cache.policy=0\nrepository.cache.name=Configured\n");
		System.setProperty(ResourceCache.PROPERTY_KEY_CONFIG, config.toString());
		ResourceCache cache = new ResourceCache();
		assertEquals(7, cache.getCapacity());
		assertEquals(ResourceCache.POLICY_NEVER_CHECK, cache.getUpdateCheckPolicy());
		assertEquals("Configured", cache.getName());
		
		// Expects setExpire to write the file back with expiry 2500 while keeping the capacity and
		// the name.
		cache.setExpire(2500);
		Properties saved = new Properties();
		try (InputStream in = new FileInputStream(config.toFile())) {
			saved.load(in);
		}
		assertEquals("2500", saved.getProperty(ResourceCache.PROPERTY_KEY_EXPIRE));
		assertEquals("7", saved.getProperty(ResourceCache.PROPERTY_KEY_CAPACITY));
		assertEquals("Configured", saved.getProperty(ResourceCache.PROPERTY_KEY_NAME));
	}
	
}
