/*
 * Exposes a string's characters as an array together with the index where they begin.
 */
package com.ibm.fluidquery.cassandrautil;

/**
 * The characters of a string and the offset at which they start in the returned array.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static char[] getChars(String text) {
        // toCharArray gives a fresh copy each time, so callers may change it.
        return text.toCharArray();
    }

    /** The arrays of getChars hold the text from index 0. */
    public static int getOffset(String text) {
        // Always 0, because getChars arrays start at the first character.
        return 0;
    }
}
