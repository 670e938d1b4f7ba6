/*
 * A checked exception that PropertiesLoader throws for a missing or unreadable resource. The cause
 * is null when the resource was missing.
 */
package com.ibm.fluidquery.sforceutil;

/**
 * A resource of the driver that cannot be read.
 */
public class ResourceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
