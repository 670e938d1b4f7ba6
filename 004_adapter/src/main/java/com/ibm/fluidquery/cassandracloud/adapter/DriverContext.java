/*
 * Builds SqlException values with the SQLSTATEs every driver shares, 08003 for a closed connection
 * and HY024 for an out-of-range property, both with error code 0, plus the text of a server
 * warning. Subclasses add their own mappings and can log through the protected logger.
 */
package com.ibm.fluidquery.cassandracloud.adapter;

import com.ibm.fluidquery.cassandracloud.sql.SqlException;

import java.util.logging.Logger;

/**
 * Builds the errors common to every driver; a driver's error mapper extends it.
 */
public class DriverContext {

    protected final Logger logger;

    public DriverContext(Logger logger) {
        this.logger = logger;
    }

    public SqlException connectionClosed() {
        return new SqlException(null, "The connection is closed", "08003", 0);
    }

    /**
     * Only builds the message; the caller decides that the value lies outside min to max.
     */
    public SqlException outOfRange(String property, long min, long max) {
        return new SqlException(null, "The value of " + property + " must be between " + min + " and " + max,
                "HY024", 0);
    }

    /** The text of a server warning code, for the warning list of a statement. */
    public String warningFor(int code) {
        return "Warning " + code;
    }
}
