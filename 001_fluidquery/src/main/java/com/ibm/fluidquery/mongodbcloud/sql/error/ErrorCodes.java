/*
 * Maps engine error numbers to an SQLSTATE and a MessageFormat pattern, using a static table
 * filled once when the class loads, and builds SqlExceptions from them. message and sqlState look
 * an entry up. error, create and sqlException format the entry and negate the number, while wrap
 * also keeps a cause and appends its message. An unknown number still yields an exception, with a
 * generic text and state HY000.
 */
package com.ibm.fluidquery.mongodbcloud.sql.error;

import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.text.MessageFormat;
import java.util.HashMap;

/**
 * The engine's numbered errors. Each number has an SQLSTATE and a message pattern whose {0}, {1}
 * take the arguments; the exception carries the number negated, as the engine's callers test it.
 */
public final class ErrorCodes {

    private static final HashMap<Integer, String[]> MESSAGES = new HashMap<Integer, String[]>();

    private static void define(int code, String state, String message) {
        // A second define for the same number replaces the first entry. Index 0 holds the state
        // and index 1 the pattern.
        MESSAGES.put(code, new String[] { state, message });
    }

    static {
        define(452, "08000", "I/O error on file {0}");
        define(458, "08000", "Unable to open the database: {0}");
        define(465, "08003", "Database does not exist: {0}");
        define(467, "08000", "File not found: {0}");
        define(5501, "42501", "Object not found: {0}");
        define(5564, "HY000", "Row has the wrong number of columns");
        define(9037, "28000", "Invalid user: {0}");
        define(9087, "HY024", "Invalid value for {0}");
        define(9088, "HY000", "The row limit of the session was exceeded");
        define(9089, "HY000", "Unable to delete the files of the database");
        define(9090, "HY000", "The connect options do not match the options the database was created with");
        define(9093, "HY024", "A count must not be negative");
        define(9273, "HY000", "Unable to write the file {0}");
        define(9530, "HY000", "The schema map is out of date");
        define(9531, "HY000", "The schema map is out of date");
        define(9545, "HY000", "Invalid value for the connect option {0}");
        define(9546, "HY000", "Unknown connect option {0}");
        define(9547, "HY000", "The native schema file {0} has no native version; delete {1} to rebuild it");
        define(9548, "HY000", "The aggregate request failed{0}");
        define(9549, "HY000", "The config file name is a directory");
        define(9550, "HY000", "The parent of the config file is not a directory: {0}");
        define(9551, "HY000", "The file {0} has version {1}; version {2} is expected");
        define(9552, "HY000", "Error reading XML: {0}");
        define(9553, "HY000", "Invalid value for the option {0}");
        define(9000, "HY000", "Internal error: a required condition does not hold");
    }

    private ErrorCodes() {
    }

    public static String message(int code, Object[] args) {
        String[] entry = MESSAGES.get(code);
        if (entry == null) {
            // An unknown number gives a plain text such as "Error 1234" instead of failing.
            return "Error " + code;
        }
        // Missing arguments leave their placeholders as written: create(5501) yields "Object not
        // found: {0}". Single quotes in a pattern would be treated as quoting by MessageFormat.
        return MessageFormat.format(entry[1], args == null ? new Object[0] : args);
    }

    public static String sqlState(int code) {
        String[] entry = MESSAGES.get(code);
        return entry == null ? "HY000" : entry[0];
    }

    public static SqlException error(int code, Object[] args) {
        // Example: create(467, "a.db") gives the message "File not found: a.db", the state "08000"
        // and the code -467. No cause is attached.
        return new SqlException(null, message(code, args), sqlState(code), -code);
    }

    public static SqlException create(int code) {
        return error(code, null);
    }

    public static SqlException create(int code, String arg) {
        return error(code, new Object[] { arg });
    }

    public static SqlException sqlException(int code) {
        return error(code, null);
    }

    /** The message names the argument and the cause's own message. */
    public static SqlException wrap(Throwable cause, int code, String arg) {
        // A null argument becomes the empty string, so the placeholder disappears instead of
        // printing "null".
        String text = message(code, new Object[] { arg == null ? "" : arg });
        if (cause != null && cause.getMessage() != null) {
            // The cause's message is appended after ": " only when it is non-null; the cause
            // itself is kept either way.
            text = text + ": " + cause.getMessage();
        }
        return new SqlException(cause, text, sqlState(code), -code);
    }

    /** Fails with an internal error when the condition does not hold. */
    public static void require(boolean condition) {
        if (!condition) {
            // The exception carries the code -9000 and the state HY000.
            throw create(9000);
        }
    }
}
