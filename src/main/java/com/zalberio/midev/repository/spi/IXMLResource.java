package com.zalberio.midev.repository.spi;

import org.w3c.dom.Document;

/**
 * A handler of XML resources, loaded with {@link java.util.ServiceLoader} from META-INF/services.
 */
public interface IXMLResource {

	/** Returns the resource type name. */
	String getType();
	
	/** Returns a non-null type when the document is a resource of this handler. */
	String getType(Document document);
	
	/** Creates a new resource from the XML content. */
	com.zalberio.midev.repository.IXMLResource newInstance(String content, String name);
	
}
