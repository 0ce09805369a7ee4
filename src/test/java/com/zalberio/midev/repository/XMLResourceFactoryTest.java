/*
 * Checks that XMLResourceFactory builds resources through the note handler and wraps unparsable or
 * unrecognized content in RepositoryRuntimeException, and that getResourceType returns null for an
 * unknown root.
 */
package com.zalberio.midev.repository;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class XMLResourceFactoryTest {

	private static ByteArrayInputStream stream(String content) {
		return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
	}
	
	@Test
	void newResource() {
		assertInstanceOf(NoteResource.class, XMLResourceFactory.newResource("<note>hi</note>", "a"));
		// An unclosed element cannot be parsed, so the message is expected to begin with the text
		// for a handling failure.
		RepositoryRuntimeException broken = assertThrows(RepositoryRuntimeException.class,
				() -> XMLResourceFactory.newResource("<note>", "b"));
		assertTrue(broken.getMessage().startsWith("Cannot handle the XML content"));
		RepositoryRuntimeException unknown = assertThrows(RepositoryRuntimeException.class,
				() -> XMLResourceFactory.newResource("<memo/>", "c"));
		assertEquals("Cannot recognize the XML content.", unknown.getMessage());
	}
	
	@Test
	void getResourceType() {
		assertEquals("note", XMLResourceFactory.getResourceType(stream("<note/>")));
		assertNull(XMLResourceFactory.getResourceType(stream("<memo/>")));
	}
	
}
