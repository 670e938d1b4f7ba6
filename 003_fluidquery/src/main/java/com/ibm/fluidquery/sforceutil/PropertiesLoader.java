/*
 * Loads a properties resource once in the constructor and keeps it for getProperties. The resource
 * is found relative to the owner class by Class.getResourceAsStream.
 */
package com.ibm.fluidquery.sforceutil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a properties resource that lies beside a class.
 */
public class PropertiesLoader {

    private final Properties properties = new Properties();

    public PropertiesLoader(Class<?> owner, String resourceName) throws ResourceException {
        try (InputStream in = owner.getResourceAsStream(resourceName)) {
            // getResourceAsStream returns null for a missing resource, so that case is turned into
            // a ResourceException here, just like a read failure.
            if (in == null)
                throw new ResourceException("Resource not found: " + resourceName, null);
            properties.load(in);
        } catch (IOException e) {
            throw new ResourceException("Cannot read the resource " + resourceName, e);
        }
    }

    public Properties getProperties() {
        return properties;
    }
}
