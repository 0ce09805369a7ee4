package com.zalberio.midev.repository;

import com.zalberio.midev.logging.Logger;
import com.zalberio.midev.logging.LoggerFactory;
import com.zalberio.midev.repository.local.LocalACLManager;
import com.zalberio.midev.repository.local.LocalNodeTypeManager;
import com.zalberio.midev.repository.remote.NoopNodeTypeManager;
import com.zalberio.midev.security.SecurityContextHolder;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jcr.Credentials;
import javax.jcr.RepositoryException;
import javax.jcr.SimpleCredentials;

import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.api.JackrabbitRepository;
import org.apache.jackrabbit.commons.JcrUtils;

/**
 * The Repository provides a single API for managing content in the Repository.
 */
public final class Repository {
	
	/**
	 * System property read by init(); when set, it is used as the repository URL.
	 */
	public static final String REPOSITORY_HOME = "org.apache.jackrabbit.repository.home";
	private static final Logger LOG = LoggerFactory.getLogger(Repository.class);
	
	private static final String MI_RESOURCE_CND = "<mi='http://www.zalberio.com/jcr/resource/1.0'>"
			+ "<nt='http://www.jcp.org/jcr/nt/1.0'><jcr='http://www.jcp.org/jcr/1.0'>"
			+ "[mi:resource]>nt:file";
	
	private static javax.jcr.Repository m_repository;
	private static Map<String, Class<? extends com.zalberio.midev.repository.spi.Resource>> m_handlers = new HashMap<>();
	private static javax.jcr.Session m_session;
	private static NodeTypeManager m_nodeTypeManager;
	private static String m_default_url;
	private static File m_configLocation;
	private static boolean m_initialized;
	private static boolean m_isLocalRepository;
	/**
	 * Copied into each Session at login, so changing it affects only sessions created afterwards.
	 */
	private static boolean m_hideTenantRoot = true;
	
	private static final ReentrantReadWriteLock rwLocker = new ReentrantReadWriteLock();
	/** Use for reading */
	private static final Lock m_readLock = rwLocker.readLock();
	/** Use for writing */
	private static final Lock m_writeLock = rwLocker.writeLock();
	
	/**
	 * Private constructor because this is a static facade.
	 */
	private Repository() {
		
	}
	
	public static boolean isInitialized() {
		return m_initialized;
	}
	
	/**
	 * Initializes the repository and loads resource handlers.
	 * No need to call this explicitly.
	 */
	private synchronized static void init() {
		// Runs only until m_initialized is set; any failure below leaves it false, so the next
		// call tries again.
		if (!m_initialized) {
			try {
				String home = System.getProperty(REPOSITORY_HOME);
				if (StringUtils.isNotEmpty(home))
					setDefaultURL(home);
				try {
					m_repository = getJcrRepository();
				}
				catch(RepositoryException rex) {
					// The "./repository" fallback applies only when neither a URL nor a config
					// file was given; an explicit setting that fails is rethrown.
					if (m_default_url != null || m_configLocation != null)
						throw rex;
					// Set default initialization for the local Jackrabbit repository!
					setDefaultURL("./repository");
					m_repository = getJcrRepository();
					// By now m_default_url holds the standardized absolute file URI of
					// "./repository", not the relative path.
					LOG.warn("Repository URL or configuration file is not specified. Using repository home: " + Repository.getDefaultUrl());
				}
				// Decides the node type manager, whether sessions get an ACL manager, and whether
				// getRepository() reuses the cached instance.
				m_isLocalRepository = m_repository instanceof JackrabbitRepository;
				// Must follow the assignment of m_repository, because getSession() logs in to it.
				initNodeTypeManager();
				registerHandlers();
				m_initialized = true;
			}
			catch(Exception ex) {
				// Releases the internal session, a Jackrabbit instance and any handlers from a
				// partial start.
				dispose();
				throw new IllegalStateException("Cannot initialize the Repository.", ex);
			}
			LOG.debug("Repository was initialized.");
		}
	}
	
	private static void initNodeTypeManager() throws Exception {
		if (m_isLocalRepository) {
			javax.jcr.Session jcrSession = getSession();
			m_nodeTypeManager = new LocalNodeTypeManager(jcrSession);
			try {
				// A failure here is only logged, so startup continues without mi:resource.
				m_nodeTypeManager.registerNodeType(MI_RESOURCE_CND);
				LOG.info("Registered mi:resource type.");
			}
			catch (Exception e) {
				LOG.error("Error registering mi:resource type, " + e.getMessage());
			}
			// Runs after m_nodeTypeManager is set, since registerType() skips registration while
			// it is null.
			ServiceLoader.load(com.zalberio.midev.repository.spi.Resource.class).forEach(Repository::registerType);
		}
		else {
			m_nodeTypeManager = new NoopNodeTypeManager();
		}
	}
	
	private static void registerHandlers() {
		ServiceLoader.load(com.zalberio.midev.repository.spi.Resource.class).forEach(
				(resource) -> {
					// Only the class is kept, and a later provider with the same type replaces an
					// earlier one.
					m_handlers.put(resource.getType(), resource.getClass());
					LOG.debug("Registered handler from SPI: {" + resource.getType() + "} implement " + resource.getClass());
				});
		LOG.debug("Total registered resource handlers: " + m_handlers.size());
	}
	
	/**
	 * Registers the node type defined by the resource's CND.
	 */
	private static void registerType(com.zalberio.midev.repository.spi.Resource resource) {
		if (m_nodeTypeManager != null) {
			try {
				m_nodeTypeManager.registerNodeType(resource.getTypeCND());
				LOG.info("Registered node type " + resource.getType());
			}
			catch (Exception exp) {
				LOG.error("Error registering node type " + resource.getType() + ", " + exp.getMessage());
			}
		}
	}
	
	/** Returns the internal JCR session used for e.g. node type registration. */
	private static javax.jcr.Session getSession() throws RepositoryException {
		// One internal session is created lazily and reused until dispose() logs it out.
		if (m_session == null) {
			m_session = m_repository.login();
		}
		return m_session;
	}
	
	/**
	 * Returns the class of resource handler associated with the specified resource
	 * type name, or null if no type like this was registered.
	 */
	protected static Class<? extends com.zalberio.midev.repository.spi.Resource> getHandler(String type) {
		return m_handlers.get(type);
	}
	
	/**
	 * Registers the resource handler associated with the specified resource type
	 * name.
	 * 
	 * @param resource represents resource source for JCR repository
	 */
	public static void registerHandler(com.zalberio.midev.repository.spi.Resource resource) {
		if (!m_initialized) {
			init();
		}
		registerType(resource);
		// An existing handler for the same type is replaced.
		m_handlers.put(resource.getType(), resource.getClass());
	}
	
	/**
	 * Sets the repository URL.
	 * @param url new URL
	 */
	public static void setDefaultURL(String url) {
		url = standardizeUrl(url);
		boolean isConfigured = (m_default_url != null) || (m_configLocation != null);
		// A null URL is ignored when nothing is configured, and an equal URL keeps the current
		// state; otherwise a null URL clears both settings.
		if ((url == null && !isConfigured) || (url != null && StringUtils.equals(m_default_url, url))) {
			return;
		}
		// The URL and the config file exclude each other; the open repository is released and
		// the next access re-initializes.
		dispose();
		m_default_url = url;
		m_configLocation = null;
	}

	// normalizes the url to a standard absolute form for comparison
	private static String standardizeUrl(String url) {
		if (StringUtils.isEmpty(url)) {
			url = null;
		}
		if (url != null) {
			URI uri = null;
			try {
				uri = URI.create(url);
			}
			catch (Exception ex) {
				// not a valid URI, treated as a file path below
			}
			// A one-letter scheme is a drive letter; "C:\data" parses with scheme "C" and is
			// treated as a file path.
			if (uri == null || !uri.isAbsolute() || uri.getScheme().length() == 1) {
				try {
					uri = new File(url).toURI();
				}
				catch (Exception ex) {
					// url is left as is
				}
			}
			// A URI built from a File is always absolute, so a plain path becomes a "file:" URI.
			if (uri != null && uri.isAbsolute()) {
				url = uri.toASCIIString();
			}
		}
		return url;
	}
	
	/**
	 * Sets the location of the repository configuration file.
	 * @param configLocation new config location
	 */
	public static void setConfigLocation(File configLocation) {
		try {
			boolean isConfigured = (m_default_url != null) || (m_configLocation != null);
			// Files.isSameFile() can throw IOException, which is rethrown unchecked.
			if ((configLocation == null && !isConfigured)
					|| (m_configLocation != null && configLocation != null
							&& Files.isSameFile(m_configLocation.toPath(), configLocation.toPath()))) {
				return;
			}
			dispose();
			m_configLocation = configLocation;
			m_default_url = null;
		}
		catch (IOException e) {
			throw new RuntimeException("Error setting config location", e);
		}
	}
	
	/**
	 * Returns the repository URL.
	 * @return repository URL
	 */
	public static String getDefaultUrl() {
		return m_default_url;
	}
	
	/**
	 * Returns the Repository config location.
	 * @return config location
	 */
	public static File getConfigLocation() {
		return m_configLocation;
	}
	
	/**
	 * Creates and returns a new Session to access content from the repository.
	 * 
	 * @return a new session
	 * @throws Exception if unable to create session
	 */
	public static Session login() throws Exception {
		LOG.debug("Logging into the Repository");
		Credentials jcrCredentials = (Credentials)SecurityContextHolder.getCredentials();
		// Credentials from the security context take priority; otherwise SimpleCredentials are
		// built with "guest" as the default user.
		if (jcrCredentials == null) {
			String username = SecurityContextHolder.getUsername();
			if (username == null || username.isEmpty()) {
				LOG.debug("Username not found using 'guest'.");
				username = "guest";
			}
			String password = "";
			byte[] pwd = SecurityContextHolder.getPassword();
			if (pwd != null) {
				LOG.debug("Password found.");
				password = new String(pwd);
			}
			if (LOG.isDebugEnabled()) {
				// A non-empty password is masked; an empty one shows as nothing.
				LOG.debug("User Credentials: [" + username + '/' + (password.length() > 0 ?  "****" : password) + ']');
			}
			jcrCredentials = new SimpleCredentials(username, password.toCharArray());
			if (SecurityContextHolder.getTenantID() != null) {
				((SimpleCredentials)jcrCredentials).setAttribute("organization", SecurityContextHolder.getTenantID());
			}
		}
		return login(jcrCredentials);
	}
	
	/** Return a new Session with the specified JCR credentials. */
	static Session login(Credentials jcrCredentials) throws Exception {
		javax.jcr.Session jcrSession;
		try {
			if (LOG.isDebugEnabled() && jcrCredentials instanceof SimpleCredentials) {
				LOG.debug("UserID: " + ((SimpleCredentials)jcrCredentials).getUserID());
				LOG.debug("TenantId: " + ((SimpleCredentials)jcrCredentials).getAttribute("organization"));
				LOG.debug("Groups: " + ((SimpleCredentials)jcrCredentials).getAttribute("groups"));
			}
			jcrSession = getRepository().login(jcrCredentials);
		}
		catch (Exception exp) {
			// A failed login is retried once with the same credentials; a second failure
			// propagates.
			jcrSession = getRepository().login(jcrCredentials);
		}
	
		jcrSession.refresh(false); // discards any pending changes
	
		Session session = new Session(jcrSession);
		if (m_isLocalRepository) {
			session.setACLManager(new LocalACLManager(session));
		}
		session.hideTenantRoot(m_hideTenantRoot);
		return session;
	}
	
	/** Returns the repository, triggering initialization if needed. */
	private static javax.jcr.Repository getRepository() throws Exception {
		if (!m_initialized) {
			init();
			return m_repository;
		}
		// A non-local repository is looked up again on each call; a local one is reused.
		return !m_isLocalRepository ? getJcrRepository() : m_repository;
	}
	
	private static javax.jcr.Repository getJcrRepository() throws RepositoryException {
		if (m_configLocation != null) {
			Map<String, String> parameters = Collections.singletonMap("repository.properties", m_configLocation.getAbsolutePath());
			return JcrUtils.getRepository(parameters);
		}
		// A null URL is passed as an empty string.
		return JcrUtils.getRepository(StringUtils.defaultString(m_default_url));
	}
	
	/**
	 * Returns the Resource types currently registered.
	 * 
	 * @return array of resource types
	 */
	public static String[] getResourceTypes() {
		if (!m_initialized) {
			init();
		}
		return m_handlers.keySet().toArray(new String[0]);
	}
	
	/**
	 * Checks if the specified Resource type is registered, and if so return the
	 * Resource handler class associated with the Resource.
	 * 
	 * @param type resource type
	 * 
	 * @return resource handler class
	 * @throw IllegalArgumentException if resource type not registered
	 */
	public static Class<? extends com.zalberio.midev.repository.spi.Resource> getResourceHandlerClass(String type) {
		assertResourceTypeRegistered(type);
		if (!m_initialized) {
			init();
		}
		return m_handlers.get(type);
	}
	
	/**
	 * Checks is the Resource type registered with this interface.
	 * 
	 * @param type resource type
	 * 
	 * @return true if resource type recognized
	 * @throw IllegalArgumentException if resource type not registered
	 */
	public static boolean assertResourceTypeRegistered(String type) {
		if (!m_initialized) {
			init();
		}
		if (!m_handlers.containsKey(type)) {
			throw new IllegalArgumentException("Resource type not recognized - '" + type + "'.");
		}
		return true;
	}
	
	/**
	 * Logs out the specified Session.
	 */
	public static void logout(Session session) {
		if (session != null) {
			// A read lock, so logouts run in parallel with each other but never during shutdown().
			m_readLock.lock();
			try {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Closing session");
				}
				session.getJCRSession().logout();
			}
			finally {
				m_readLock.unlock();
			}
		}
	}
	
	/** Shuts down the repository. */
	public static synchronized void shutdown() {
		// The write lock waits for logouts in progress.
		m_writeLock.lock();
		try {
			dispose();
			LOG.debug("Repository was shutdown.");
		}
		finally {
			m_writeLock.unlock();
		}
	}
	
	/**
	 * Sets whether the repository should hide tenant root nodes.
	 * @param hide true if tenant root nodes should be hidden, false otherwise
	 */
	public static void hideTenantRoot(boolean hide) {
		m_hideTenantRoot = hide;
	}
	
	private static void dispose() {
		if (m_session != null) {
			m_session.logout();
			m_session = null;
		}
		// Only a local Jackrabbit instance is shut down; other repositories are just dropped.
		if (m_repository instanceof JackrabbitRepository) {
			((JackrabbitRepository)m_repository).shutdown();
		}
		m_repository = null;
		// Handlers added with registerHandler() are lost; the next init reloads only the SPI
		// providers.
		m_handlers.clear();
		m_initialized = false;
	}
	
}
