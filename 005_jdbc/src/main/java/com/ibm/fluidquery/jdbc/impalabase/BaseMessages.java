/*
 * Looks up fixed message texts by number in a static table and fills their placeholders with
 * MessageFormat; the three entries cover the connection checks for DDBulkLoad.
 */
package com.ibm.fluidquery.jdbc.impalabase;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * The texts of the driver's messages, by error number.
 */
public class BaseMessages {

    private static final Map<Integer, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put(6164, "The connection is null; DDBulkLoad needs an open connection.");
        MESSAGES.put(6165, "The connection is not a connection of this driver and offers no DDBulkLoad.");
        MESSAGES.put(6166, "The connection is closed; DDBulkLoad needs an open connection.");
    }

    /**
     * Formats the message of an error number.
     *
     * @param number the error number
     * @param arguments the values of the message's {0}, {1}, ... placeholders, or null
     * @param withNumber whether the text starts with [number]
     */
    public String formatMessage(int number, Object[] arguments, boolean withNumber) {
        String text = MESSAGES.get(number);
        // An unregistered number still yields a message, without its arguments applied; 42 gives
        // Unknown error 42.
        if (text == null) {
            text = "Unknown error " + number + ".";
        } else if (arguments != null) {
            text = MessageFormat.format(text, arguments);
        }
        // With null arguments the stored text is used as is: formatMessage(6166, null, true) gives
        // [6166] followed by the closed-connection text.
        return withNumber ? "[" + number + "] " + text : text;
    }
}
