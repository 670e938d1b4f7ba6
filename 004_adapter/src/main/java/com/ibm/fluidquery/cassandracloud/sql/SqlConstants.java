/*
 * Holds shared constant values.
 */
package com.ibm.fluidquery.cassandracloud.sql;

public final class SqlConstants {

    /**
     * Lets callers share one empty array instead of allocating a new one each time.
     */
    public static final char[] EMPTY_CHARS = new char[0];

    private SqlConstants() {
    }
}
