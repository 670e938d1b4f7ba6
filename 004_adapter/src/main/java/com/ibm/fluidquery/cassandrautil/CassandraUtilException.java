/*
 * Defines a checked exception for failures in the driver's utility code.
 */
package com.ibm.fluidquery.cassandrautil;

/**
 * A failure of the driver's utility code.
 */
public class CassandraUtilException extends Exception {

    private static final long serialVersionUID = 1L;

    public CassandraUtilException(String message, Throwable cause) {
        super(message, cause);
    }
}
