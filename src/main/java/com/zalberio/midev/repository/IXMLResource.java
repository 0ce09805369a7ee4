package com.zalberio.midev.repository;

/**
 * A resource made from XML content by {@link XMLResourceFactory}.
 */
public interface IXMLResource {

}
