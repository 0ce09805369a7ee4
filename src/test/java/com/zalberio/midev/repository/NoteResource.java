/*
 * Acts as the tests' handler for one type name, "note" by default. It supplies a CND that declares
 * test:<type> as a subtype of nt:unstructured and claims XML documents whose root local name
 * equals the type. It builds each resource as a new handler of the same type.
 */
package com.zalberio.midev.repository;

import org.w3c.dom.Document;

/**
 * A test handler of "note" resources: a node type and XML documents whose root is &lt;note&gt;.
 */
public class NoteResource implements com.zalberio.midev.repository.spi.Resource,
		com.zalberio.midev.repository.spi.IXMLResource, IXMLResource {

	private final String m_type;
	
	public NoteResource() {
		this("note");
	}
	
	public NoteResource(String type) {
		m_type = type;
	}
	
	@Override
	public String getType() {
		return m_type;
	}
	
	@Override
	public String getTypeCND() {
		return "<test='http://example.com/test'>[test:" + m_type + "] > nt:unstructured";
	}
	
	@Override
	public String getType(Document document) {
		return m_type.equals(document.getDocumentElement().getLocalName()) ? m_type : null;
	}
	
	@Override
	public IXMLResource newInstance(String content, String name) {
		return new NoteResource(m_type);
	}
	
}
