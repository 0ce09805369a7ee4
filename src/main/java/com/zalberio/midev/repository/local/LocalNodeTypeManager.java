/*
 * Registers CND node type definitions on one JCR session through the Jackrabbit CND importer, and
 * answers lookups from that session's workspace node type manager. Any failure, checked or
 * unchecked, is rethrown as NodeTypeRegistrationException with the cause's message appended.
 */
package com.zalberio.midev.repository.local;

import com.zalberio.midev.repository.NodeTypeManager;
import com.zalberio.midev.repository.NodeTypeRegistrationException;

import java.io.StringReader;

import javax.jcr.Session;

import org.apache.jackrabbit.commons.cnd.CndImporter;

/**
 * {@link LocalNodeTypeManager} registers node types on a session of a local repository.
 */
public final class LocalNodeTypeManager implements NodeTypeManager {

	private final Session m_session;
	
	public LocalNodeTypeManager(Session session) {
		m_session = session;
	}
	
	@Override
	public void registerNodeType(String cnd) throws NodeTypeRegistrationException {
		try {
			// A node type already registered is kept.
			CndImporter.registerNodeTypes(new StringReader(cnd), m_session, false);
		}
		catch (Exception e) {
			// Catching Exception folds parse errors and repository errors alike into the one
			// checked type that the interface declares.
			throw new NodeTypeRegistrationException("Cannot register node type - " + e.getMessage(), e);
		}
	}
	
	@Override
	public boolean hasNodeType(String nodeType) throws NodeTypeRegistrationException {
		try {
			return m_session.getWorkspace().getNodeTypeManager().hasNodeType(nodeType);
		}
		catch (Exception e) {
			throw new NodeTypeRegistrationException("Cannot look up node type - " + e.getMessage(), e);
		}
	}
	
}
