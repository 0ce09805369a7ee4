package com.zalberio.midev.repository;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;

import javax.jcr.RepositoryException;
import javax.jcr.RepositoryFactory;

import org.apache.jackrabbit.commons.JcrUtils;

import com.google.common.collect.Maps;

/**
 * Opens the repository described by the configuration file that {@link Repository#setConfigLocation}
 * names: its entries are the parameters handed on to the other repository factories.
 */
public final class PropertiesRepositoryFactory implements RepositoryFactory {

	/** The parameter that holds the path of the configuration file. */
	private static final String REPOSITORY_PROPERTIES = "repository.properties";
	
	@Override
	@SuppressWarnings("rawtypes")
	public javax.jcr.Repository getRepository(Map parameters) throws RepositoryException {
		if (parameters == null || !parameters.containsKey(REPOSITORY_PROPERTIES)) {
			return null;
		}
		String path = String.valueOf(parameters.get(REPOSITORY_PROPERTIES));
		Properties properties = new Properties();
		try (Reader reader = new FileReader(path)) {
			properties.load(reader);
		}
		catch (IOException e) {
			throw new RepositoryException("Cannot read repository configuration file " + path, e);
		}
		return JcrUtils.getRepository(Maps.fromProperties(properties));
	}
	
}
