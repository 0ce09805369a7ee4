package com.zalberio.midev.repository;

import com.zalberio.midev.repository.local.LocalACLManager;

/**
 * A session of the Repository; it wraps the JCR session that gives access to the content.
 */
public class Session {

	private final javax.jcr.Session m_jcrSession;
	private LocalACLManager m_aclManager;
	private boolean m_hideTenantRoot;
	
	public Session(javax.jcr.Session jcrSession) {
		m_jcrSession = jcrSession;
	}
	
	public javax.jcr.Session getJCRSession() {
		return m_jcrSession;
	}
	
	public void setACLManager(LocalACLManager aclManager) {
		m_aclManager = aclManager;
	}
	
	/**
	 * Sets whether this session should hide tenant root nodes.
	 * @param hide true if tenant root nodes should be hidden, false otherwise
	 */
	public void hideTenantRoot(boolean hide) {
		m_hideTenantRoot = hide;
	}
	
}
