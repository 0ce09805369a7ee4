/*
 * Walks through what a caller does, from start to end. It writes a properties file that names a
 * fresh repository home and its repository.xml, then logs in under a user name set in the security
 * context. It stores and reads back a node, lists the resource handlers and builds an XML
 * resource. It then counts hits and misses on a cache and shuts the repository down.
 */
package com.zalberio.midev.example;

import com.zalberio.midev.repository.IXMLResource;
import com.zalberio.midev.repository.Repository;
import com.zalberio.midev.repository.RepositoryTest;
import com.zalberio.midev.repository.Session;
import com.zalberio.midev.repository.XMLResourceFactory;
import com.zalberio.midev.repository.cache.ResourceCache;
import com.zalberio.midev.repository.cache.ResourceCacheTest.TestResource;
import com.zalberio.midev.security.SecurityContextHolder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * What a caller of the library does, with the handler and the repository.xml of the tests.
 * Run it with: mvn -B -q test-compile exec:java
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// Placed under target, so each run gets its own temporary folder inside the build output.
		Path folder = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "example");
		Path home = RepositoryTest.newHome(folder);
		Path config = folder.resolve("repository.properties");
		// Two entries: the repository home, and the Jackrabbit configuration file inside it;
		// absolute paths keep both valid whatever the working directory.
		Files.writeString(config, Repository.REPOSITORY_HOME + "=" + home.toAbsolutePath() + "\n"
				+ "org.apache.jackrabbit.repository.conf=" + home.toAbsolutePath().resolve("repository.xml") + "\n");
		Repository.setConfigLocation(config.toFile());
		
		// Set before login, which reads the calling thread's security context.
		SecurityContextHolder.setUsername("alice");
		Session session = Repository.login();
		session.getJCRSession().getRootNode().addNode("hello").setProperty("text", "Hello, repository");
		session.getJCRSession().save();
		System.out.println(session.getJCRSession().getUserID() + " wrote /hello: "
				+ session.getJCRSession().getNode("/hello").getProperty("text").getString());
		Repository.logout(session);
		
		System.out.println("Resource types: " + String.join(", ", Repository.getResourceTypes()));
		System.out.println("Handler of note: " + Repository.getResourceHandlerClass("note").getName());
		
		String xml = "<note>Remember the milk</note>";
		IXMLResource resource = XMLResourceFactory.newResource(xml, "milk");
		System.out.println("XML resource: " + resource.getClass().getSimpleName() + ", type "
				+ XMLResourceFactory.getResourceType(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
		
		ResourceCache cache = new ResourceCache();
		cache.put("/hello", new TestResource("/hello"));
		// By the counting that ResourceCacheTest checks, the get of /hello is a hit and the get of
		// /other a miss, so the next line prints one of each.
		System.out.println("Cached: " + cache.get("/hello", null).getPath() + ", missing: " + cache.get("/other", null));
		System.out.println("Cache hits " + cache.getHitCount() + ", misses " + cache.getMissCount());
		
		Repository.shutdown();
		// Shutdown releases the repository, so this line is expected to print false.
		System.out.println("Repository initialized after shutdown: " + Repository.isInitialized());
	}
	
}
