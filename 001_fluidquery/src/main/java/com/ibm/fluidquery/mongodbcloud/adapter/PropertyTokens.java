/*
 * Tokenizes a property spec one entry at a time. The caller walks from start() to end(), calls
 * nextLength at each offset and advances by the length it returns. After each call it reads key()
 * and value(), which hold only the entry just parsed and so must be read before the next call.
 */
package com.ibm.fluidquery.mongodbcloud.adapter;

/**
 * Splits a property spec "key=value;key=value" into tokens. A value in braces {..} or double quotes
 * may hold ';'. Keys are compared in lower case.
 */
public class PropertyTokens {

    private final String source;

    private final AdapterErrors errors;

    private String key;

    private String value;

    public PropertyTokens(String source, AdapterErrors errors) {
        this.source = source;
        this.errors = errors;
    }

    public int start() {
        return 0;
    }

    public int end() {
        return source.length();
    }

    /** Reads the token at from and returns its length, the separating ';' included. */
    public int nextLength(int from) {
        // Trace of "a=1;b={x;y};c": from 0 it gives key a, value 1, length 4; from 4 it gives key
        // b, value x;y, length 8; from 12 it gives key c, value "", length 1.
        int end = source.length();
        int pos = from;
        while (pos < end && source.charAt(pos) != '=' && source.charAt(pos) != ';') {
            pos++;
        }
        key = source.substring(from, pos).trim().toLowerCase();
        // A key with no '=' gets the empty value, and its ';' still counts in the length.
        if (pos >= end || source.charAt(pos) == ';') {
            value = "";
            return (pos < end ? pos + 1 : pos) - from;
        }
        pos++;
        while (pos < end && source.charAt(pos) == ' ') {
            pos++;
        }
        int valueStart = pos;
        // A braced or quoted value is kept raw, without trim, and any text between the closing
        // mark and the next ';' is skipped. An unclosed mark throws the badValue error for the
        // key.
        if (pos < end && (source.charAt(pos) == '{' || source.charAt(pos) == '"')) {
            char close = source.charAt(pos) == '{' ? '}' : '"';
            int closing = source.indexOf(close, pos + 1);
            if (closing < 0) {
                throw errors.badValue(key);
            }
            value = source.substring(pos + 1, closing);
            pos = closing + 1;
            while (pos < end && source.charAt(pos) != ';') {
                pos++;
            }
        } else {
            while (pos < end && source.charAt(pos) != ';') {
                pos++;
            }
            value = source.substring(valueStart, pos).trim();
        }
        return (pos < end ? pos + 1 : pos) - from;
    }

    public String key() {
        return key;
    }

    public String value() {
        return value;
    }
}
