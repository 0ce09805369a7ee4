package com.zalberio.midev.repository;

/**
 * Registers and looks up the node types of a repository.
 */
public interface NodeTypeManager {

	/**
	 * Registers the node types defined by the specified CND.
	 * @param cnd node type definitions in the compact node type notation
	 */
	void registerNodeType(String cnd) throws NodeTypeRegistrationException;
	
	/**
	 * Returns true if the specified node type is registered.
	 * @param nodeType node type name
	 */
	boolean hasNodeType(String nodeType) throws NodeTypeRegistrationException;
	
}
