/*
 * Looks the resource up with Class.getResourceAsStream, so a plain name is relative to the owner's
 * package, and loads it into a new Properties.
 */
package com.ibm.fluidquery.mongodbutil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a properties resource that lies beside a class.
 */
public class PropertiesLoader {
	private final Class<?> owner;
	private final String name;

	public PropertiesLoader(Class<?> owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	public Properties load() throws ResourceException {
		try (InputStream in = owner.getResourceAsStream(name)) {
			if (null == in) {
				// A missing resource fails without a cause; read and close errors arrive as
				// IOException and are wrapped.
				throw new ResourceException("Resource " + name + " not found beside " + owner.getName(), null);
			}
			Properties properties = new Properties();
			properties.load(in);
			return properties;
		} catch (IOException e) {
			throw new ResourceException("Resource " + name + " could not be read", e);
		}
	}
}
