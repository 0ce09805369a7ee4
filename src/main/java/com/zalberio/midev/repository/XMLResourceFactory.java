package com.zalberio.midev.repository;

import com.zalberio.midev.logging.Logger;
import com.zalberio.midev.logging.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

/**
 * The XMLResourceFactory class was designed for registration and managing of XML resources.
 * It implements SPI mechanism based on META-INF/services. The {@link com.zalberio.midev.repository.spi.IXMLResource}
 * interface should be implemented. Each implementation is then loaded as a handler using {@link ServiceLoader#load}.
 */
public class XMLResourceFactory {
	
	private static final Logger LOG = LoggerFactory.getLogger(XMLResourceFactory.class);
	
	private static List<com.zalberio.midev.repository.spi.IXMLResource> m_resources = new ArrayList<com.zalberio.midev.repository.spi.IXMLResource>();
	private static DocumentBuilderFactory m_factory;
	
	static {
		// Runs once, when the class is loaded, so handlers added to the classpath later are not
		// seen.
		init();
	}
	
	/**
	 * Private constructor because this is a static facade.
	 */
	private XMLResourceFactory() {
		
	}
	
	private static void init() {
		m_factory = DocumentBuilderFactory.newInstance();
		// Handlers inspect the parsed document, so names are resolved against their namespaces.
		m_factory.setNamespaceAware(true);
		// external entities and DTDs are not resolved
		try {
			m_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			m_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			m_factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e) {
			// If the parser rejects a feature, the factory is still used.
			LOG.debug("XMLResourceFactory: Cannot disable external entities - " + e.getMessage());
		}
		m_factory.setXIncludeAware(false);
		m_factory.setExpandEntityReferences(false);
		
		// ServiceLoader order sets priority: the first handler that recognizes a document wins.
		for (com.zalberio.midev.repository.spi.IXMLResource handler : ServiceLoader.load(com.zalberio.midev.repository.spi.IXMLResource.class)) {
			m_resources.add(handler);
		}
		LOG.debug("Total registered IXMLResource handlers: " + m_resources.size());
	}
	
	/**
	 * This method should be called to create a new XML resource.
	 * 
	 * @param content input XML content
	 * @param name resource name
	 * 
	 * @return resource instance
	 * 
	 * @throws RepositoryRuntimeException
	 */
	public static IXMLResource newResource(String content, String name) {
		IXMLResource resource = null;
		
		try {
			// A new builder is created for each call; only the factory is shared.
			DocumentBuilder builder = m_factory.newDocumentBuilder();
			// Null content fails here and is reported as RepositoryRuntimeException.
			Document doc = builder.parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
			for (com.zalberio.midev.repository.spi.IXMLResource handler : m_resources) {
				if (handler.getType(doc) != null) {
					resource = handler.newInstance(content, name);
					break;
				}
			}
		}
		catch (Exception exp) {
			// Parse errors and handler failures both end up here.
			throw new RepositoryRuntimeException("Cannot handle the XML content - " + exp.getMessage());
		}
		
		// Parsing succeeded, but no handler recognized the document.
		if (resource == null) {
			throw new RepositoryRuntimeException("Cannot recognize the XML content.");
		}
		return resource;
	}
	
	/**
	 * Returns a resource type associated with this input stream or null if it was not recognized.
	 * 
	 * @param in input stream with the XML content
	 * 
	 * @return resource type
	 */
	public static String getResourceType(InputStream in) {
		try {
			DocumentBuilder builder = m_factory.newDocumentBuilder();
			Document doc = builder.parse(in);
			for (com.zalberio.midev.repository.spi.IXMLResource handler : m_resources) {
				if (handler.getType(doc) != null) {
					// Returns the handler's own type name, not the value returned by getType(doc).
					return handler.getType();
				}
			}
		}
		catch (Exception exp) {
			// Unparseable content yields null rather than an exception.
			LOG.debug("XMLResourceFactory: Cannot handle this content - " + exp.getMessage());
		}
		finally {
			// The stream is always closed, even when the type is found.
			IOUtils.closeQuietly(in);
		}
		return null;
	}
	
}
