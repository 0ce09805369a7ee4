package com.zalberio.midev.security;

/**
 * Holds the security context of the calling thread: JCR credentials, or a user name, password
 * and tenant from which the repository builds them.
 */
public final class SecurityContextHolder {

	private static final ThreadLocal<Object> m_credentials = new ThreadLocal<>();
	private static final ThreadLocal<String> m_username = new ThreadLocal<>();
	private static final ThreadLocal<byte[]> m_password = new ThreadLocal<>();
	private static final ThreadLocal<String> m_tenantID = new ThreadLocal<>();
	
	/**
	 * Private constructor because this is a static facade.
	 */
	private SecurityContextHolder() {
		
	}
	
	/** Returns the javax.jcr.Credentials of the calling thread, or null. */
	public static Object getCredentials() {
		return m_credentials.get();
	}
	
	public static void setCredentials(Object credentials) {
		m_credentials.set(credentials);
	}
	
	public static String getUsername() {
		return m_username.get();
	}
	
	public static void setUsername(String username) {
		m_username.set(username);
	}
	
	public static byte[] getPassword() {
		return m_password.get();
	}
	
	public static void setPassword(byte[] password) {
		m_password.set(password);
	}
	
	public static String getTenantID() {
		return m_tenantID.get();
	}
	
	public static void setTenantID(String tenantID) {
		m_tenantID.set(tenantID);
	}
	
}
