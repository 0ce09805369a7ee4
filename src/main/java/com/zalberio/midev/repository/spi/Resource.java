package com.zalberio.midev.repository.spi;

/**
 * A resource handler, loaded with {@link java.util.ServiceLoader} from META-INF/services.
 */
public interface Resource {

	/** Returns the resource type name. */
	String getType();
	
	/** Returns the CND of the node type registered for this resource in a local repository. */
	String getTypeCND();
	
}
