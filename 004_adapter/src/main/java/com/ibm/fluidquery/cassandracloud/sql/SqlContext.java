/*
 * Holds the statement phases tables are told about.
 */
package com.ibm.fluidquery.cassandracloud.sql;

/**
 * The engine's statement context.
 */
public class SqlContext {

    /** The phase a statement is in when a table is asked about it. */
    public enum State {
        PREPARE, EXECUTE
    }
}
