/*
 * Maps numbered errors to a SQLSTATE and a message template that MessageFormat fills with one
 * argument. An unknown code still gets a generic message, with the argument appended when there is
 * one, and the SQLSTATE HY000.
 */
package com.ibm.fluidquery.sforcecloud.error;

import java.text.MessageFormat;
import java.util.HashMap;

/**
 * The engine's numbered errors: each code has a SQLSTATE and a message, in which {0} stands for
 * the argument of the error.
 */
public final class ErrorCatalog {

    /**
     * Each value is a pair: the SQLSTATE, then the message.
     */
    private static final HashMap<Integer, String[]> ENTRIES = new HashMap<Integer, String[]>();

    static {
        add(11, "42000", "Syntax error at or near \"{0}\".");
        add(22, "42S02", "Table not found: {0}.");
        add(46, "22018", "Invalid default value for the column type.");
        add(98, "HY000", "I/O error while reading or writing the metadata cache.");
        add(200, "HY009", "A required procedure argument is missing.");
        add(253, "42000", "The column type needs a size.");
        add(254, "22003", "The column size is out of range for its type.");
        add(265, "42000", "No foreign key reference found for column {0}.");
        add(515, "HYC00", "Unsupported data type or option: {0}.");
    }

    private ErrorCatalog() {
    }

    private static void add(int code, String sqlState, String message) {
        ENTRIES.put(code, new String[] { sqlState, message });
    }

    /** The message of the code with no argument; an unknown code gives a generic text. */
    public static String lookup(int code) {
        // The empty argument leaves {0} blank, e.g. lookup(11) gives Syntax error at or near "".
        return format(code, "");
    }

    /** The message of the code with its argument in place of {0}. */
    public static String format(int code, Object argument) {
        String[] entry = ENTRIES.get(code);
        // E.g. format(7, "x") gives "Error 7: x", and lookup(7) gives "Error 7".
        if (entry == null)
            return "Error " + code + (argument == null || "".equals(argument) ? "" : ": " + argument);
        // Single quotes are doubled because MessageFormat treats a lone quote as the start of
        // quoted text; e.g. code 22 with "EMP" gives "Table not found: EMP.".
        return MessageFormat.format(entry[1].replace("'", "''"), argument);
    }

    public static String sqlState(int code) {
        String[] entry = ENTRIES.get(code);
        // Unknown codes fall back to HY000.
        return entry == null ? "HY000" : entry[0];
    }
}
