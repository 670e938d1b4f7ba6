/*
 * Turns numbered engine errors into SqlExceptions, using a static table of SQL state and message
 * pattern for each code. Unknown codes still produce an error rather than failing.
 */
package com.ibm.fluidquery.cassandracloud.sql.error;

import com.ibm.fluidquery.cassandracloud.sql.SqlException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * The engine's numbered errors: each code has a message pattern and an SQL state.
 */
public final class SqlErrors {

    /**
     * Is public and shared by the engine's classes for their logging.
     */
    public static final Logger LOGGER = Logger.getLogger("com.ibm.fluidquery.cassandracloud.sql");

    /**
     * Maps each code to a two-element array: the SQL state first, then the message pattern.
     */
    private static final HashMap<Integer, String[]> ERRORS = new HashMap<Integer, String[]>();

    static {
        ERRORS.put(421, new String[] {"42S22", "Column not found: {0}"});
        ERRORS.put(9073, new String[] {"HY000", "The operation is not supported on this table"});
    }

    private SqlErrors() {
    }

    /**
     * Fills {0} with the argument through MessageFormat; a code with no entry becomes "Error 77:
     * x" with state HY000 for code 77 and argument "x", or just "Error 77" when the argument is
     * null.
     */
    public static SqlException create(int code, String argument) {
        String[] entry = ERRORS.get(code);
        if (entry == null) {
            return new SqlException(null, "Error " + code + (argument == null ? "" : ": " + argument), "HY000", code);
        }
        return new SqlException(null, MessageFormat.format(entry[1], argument), entry[0], code);
    }

    public static SqlException createError(int code) {
        return create(code, null);
    }
}
