/*
 * A stand-in, for the tests only, for a remote JCR server and its client: no remote JCR client is
 * served to this machine. It answers an http://localhost/... repository URI with a plain
 * javax.jcr.Repository (not a JackrabbitRepository) that hands each call on to a Jackrabbit
 * repository whose home is the folder that the URI's path names.
 */
package stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.RepositoryFactory;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.core.RepositoryFactoryImpl;

public final class RemoteRepositoryFactory implements RepositoryFactory {

	@Override
	@SuppressWarnings("rawtypes")
	public Repository getRepository(Map parameters) throws RepositoryException {
		if (parameters == null || !parameters.containsKey(JcrUtils.REPOSITORY_URI)) {
			return null;
		}
		URI uri = URI.create(parameters.get(JcrUtils.REPOSITORY_URI).toString());
		if (!"http".equals(uri.getScheme()) || !"localhost".equals(uri.getHost())) {
			return null;
		}
		Repository server = JcrUtils.getRepository(
				Collections.singletonMap(RepositoryFactoryImpl.REPOSITORY_HOME, uri.getPath()));
		return (Repository) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Repository.class },
				(proxy, method, args) -> {
					try {
						return method.invoke(server, args);
					}
					catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

}
