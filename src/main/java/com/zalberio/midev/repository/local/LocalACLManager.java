package com.zalberio.midev.repository.local;

import com.zalberio.midev.repository.Session;

/**
 * The ACL manager of a session of a local repository.
 */
public class LocalACLManager {

	private final Session m_session;
	
	public LocalACLManager(Session session) {
		m_session = session;
	}
	
}
