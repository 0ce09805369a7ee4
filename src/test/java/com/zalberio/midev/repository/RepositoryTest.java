/*
 * Tests the static Repository: logins with and without a security context, a home taken from a
 * system property, a default configuration written into an empty folder, and resource handlers
 * with their node types. It also covers shutdown and restart, releasing the first repository when
 * the URL changes, a properties configuration file, and a remote URL. newHome copies the test
 * repository.xml into a folder and is also used by the example.
 */
package com.zalberio.midev.repository;

import static org.junit.jupiter.api.Assertions.*;

import com.zalberio.midev.security.SecurityContextHolder;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.jcr.SimpleCredentials;
import javax.jcr.nodetype.NodeTypeManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RepositoryTest {

	@TempDir
	Path m_folder;
	
	@AfterEach
	void tearDown() {
		// Repository state is static, so each test shuts it down and clears the URL, the
		// configuration file, the home property and every thread-local security value; otherwise
		// the next test would reuse the open repository or this thread's identity.
		Repository.shutdown();
		Repository.setDefaultURL(null);
		Repository.setConfigLocation(null);
		System.clearProperty(Repository.REPOSITORY_HOME);
		SecurityContextHolder.setCredentials(null);
		SecurityContextHolder.setUsername(null);
		SecurityContextHolder.setPassword(null);
		SecurityContextHolder.setTenantID(null);
	}
	
	/** Returns a new repository home holding the plain repository.xml of the tests. */
	public static Path newHome(Path folder) throws Exception {
		Path home = Files.createDirectories(folder.resolve("home"));
		// Files.copy fails when the target already exists, so a folder can be made a home only
		// once.
		try (InputStream in = RepositoryTest.class.getResourceAsStream("/repository.xml")) {
			Files.copy(in, home.resolve("repository.xml"));
		}
		return home;
	}
	
	private static NodeTypeManager nodeTypes(Session session) throws Exception {
		return session.getJCRSession().getWorkspace().getNodeTypeManager();
	}
	
	@Test
	void guestLoginRegistersResourceType() throws Exception {
		Repository.setDefaultURL(newHome(m_folder).toString());
		Session session = Repository.login();
		// With no security context set, login is expected to fall back to the guest user.
		assertEquals("guest", session.getJCRSession().getUserID());
		assertTrue(nodeTypes(session).hasNodeType("mi:resource"));
		Repository.logout(session);
		assertFalse(session.getJCRSession().isLive());
	}
	
	@Test
	void loginTakesTheSecurityContext() throws Exception {
		Repository.setDefaultURL(newHome(m_folder).toString());
		SecurityContextHolder.setUsername("alice");
		SecurityContextHolder.setPassword("secret".getBytes(StandardCharsets.UTF_8));
		SecurityContextHolder.setTenantID("acme");
		Session session = Repository.login();
		assertEquals("alice", session.getJCRSession().getUserID());
		// The tenant is expected to reach the JCR session as its organization attribute.
		assertEquals("acme", session.getJCRSession().getAttribute("organization"));
		Repository.logout(session);
		
		// The user name and password from above remain set; the test expects the explicit
		// credentials to take precedence over them.
		SecurityContextHolder.setCredentials(new SimpleCredentials("bob", new char[0]));
		session = Repository.login();
		assertEquals("bob", session.getJCRSession().getUserID());
		Repository.logout(session);
	}
	
	@Test
	void homeFromSystemProperty() throws Exception {
		Path home = newHome(m_folder);
		System.setProperty(Repository.REPOSITORY_HOME, home.toString());
		Repository.logout(Repository.login());
		// Expects the default URL to become the file: URI of the home named by the system
		// property.
		assertEquals(home.toFile().toURI().toString(), Repository.getDefaultUrl());
		assertTrue(Files.isDirectory(home.resolve("workspaces")));
	}
	
	@Test
	void newFolderGetsDefaultConfiguration() throws Exception {
		// The folder has no repository.xml; login is expected to write a default one there.
		Repository.setDefaultURL(m_folder.toString());
		SecurityContextHolder.setUsername("admin");
		SecurityContextHolder.setPassword("admin".getBytes(StandardCharsets.UTF_8));
		Session session = Repository.login();
		assertEquals("admin", session.getJCRSession().getUserID());
		Repository.logout(session);
		assertTrue(Files.isRegularFile(m_folder.resolve("repository.xml")));
	}
	
	@Test
	void resourceHandlers() throws Exception {
		Repository.setDefaultURL(newHome(m_folder).toString());
		assertEquals(Arrays.asList("note"), Arrays.asList(Repository.getResourceTypes()));
		assertEquals(NoteResource.class, Repository.getResourceHandlerClass("note"));
		Repository.registerHandler(new NoteResource("memo"));
		// A handler registered at runtime is expected to count as registered, while an unknown
		// type is rejected.
		assertTrue(Repository.assertResourceTypeRegistered("memo"));
		assertThrows(IllegalArgumentException.class, () -> Repository.getResourceHandlerClass("unknown"));
		
		Session session = Repository.login();
		// Both the type loaded as a service and the one added at runtime are expected to have node
		// types by the first login.
		assertTrue(nodeTypes(session).hasNodeType("test:note"));
		assertTrue(nodeTypes(session).hasNodeType("test:memo"));
		Repository.logout(session);
	}
	
	@Test
	void shutdownDropsAddedHandlersAndRestarts() throws Exception {
		Repository.setDefaultURL(newHome(m_folder).toString());
		Repository.registerHandler(new NoteResource("memo"));
		Repository.shutdown();
		assertFalse(Repository.isInitialized());
		// Shutdown is expected to forget handlers added at runtime, yet a later login opens the
		// repository again.
		assertThrows(IllegalArgumentException.class, () -> Repository.assertResourceTypeRegistered("memo"));
		
		Session session = Repository.login();
		assertTrue(session.getJCRSession().isLive());
		Repository.logout(session);
	}
	
	@Test
	void changingTheUrlReleasesTheOpenRepository() throws Exception {
		Path first = newHome(m_folder.resolve("first"));
		Repository.setDefaultURL(first.toString());
		Repository.logout(Repository.login());
		// Jackrabbit keeps a .lock file in the home while the repository is open; its absence
		// later shows that changing the URL released the first repository.
		assertTrue(Files.exists(first.resolve(".lock")));
		
		Repository.setDefaultURL(newHome(m_folder.resolve("second")).toString());
		Session session = Repository.login();
		assertTrue(nodeTypes(session).hasNodeType("mi:resource"));
		Repository.logout(session);
		assertFalse(Files.exists(first.resolve(".lock")));
	}
	
	@Test
	void configurationFile() throws Exception {
		Path home = newHome(m_folder);
		File config = m_folder.resolve("repository.properties").toFile();
		Files.writeString(config.toPath(), Repository.REPOSITORY_HOME + "=" + home + "\n"
				+ "org.apache.jackrabbit.repository.conf=" + home.resolve("repository.xml") + "\n");
		Repository.setConfigLocation(config);
		Session session = Repository.login();
		assertEquals("guest", session.getJCRSession().getUserID());
		Repository.logout(session);
		assertTrue(Files.isDirectory(home.resolve("workspaces")));
	}
	
	@Test
	void missingConfigurationFileFails() {
		Repository.setConfigLocation(m_folder.resolve("missing.properties").toFile());
		// A missing file is expected to make login fail with IllegalStateException and to leave no
		// default URL.
		assertThrows(IllegalStateException.class, Repository::login);
		assertNull(Repository.getDefaultUrl());
	}
	
	@Test
	void remoteRepository() throws Exception {
		Path home = newHome(m_folder);
		// An http URI on localhost whose path is the home folder; the stubs
		// RemoteRepositoryFactory answers it with a plain javax.jcr.Repository over a Jackrabbit
		// repository in that folder.
		Repository.setDefaultURL("http://localhost" + home.toUri().getPath());
		Session session = Repository.login();
		session.getJCRSession().getRootNode().addNode("remote").setProperty("text", "hello");
		session.getJCRSession().save();
		assertEquals("hello", session.getJCRSession().getNode("/remote").getProperty("text").getString());
		// Expects no resource node type under this expanded name on the remote repository.
		assertFalse(nodeTypes(session).hasNodeType("{http://www.zalberio.com/jcr/resource/1.0}resource"));
		Repository.logout(session);
	}
	
}
