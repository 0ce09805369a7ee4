package com.zalberio.midev.repository.remote;

import com.zalberio.midev.repository.NodeTypeManager;
import com.zalberio.midev.repository.NodeTypeRegistrationException;

import java.util.Objects;

/**
 * {@link NoopNodeTypeManager} is the implementation of {@link NodeTypeManager}
 * that doesn't do anything.
 */
public final class NoopNodeTypeManager implements NodeTypeManager {

    @Override
    public void registerNodeType(String cnd) throws NodeTypeRegistrationException {
        // Null is rejected even though the value is otherwise ignored.
        Objects.requireNonNull(cnd, "Specified cnd cannot be null.");
        // nothing to do, CNDs are not registered
    }

    @Override
    public boolean hasNodeType(String nodeType) throws NodeTypeRegistrationException {
        // Null is rejected; any other node type is reported as available.
        Objects.requireNonNull(nodeType, "Specified nodeType cannot be null.");
        // always report the node type as available
        return true;
    }

}
