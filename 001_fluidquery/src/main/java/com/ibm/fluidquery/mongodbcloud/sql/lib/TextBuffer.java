/*
 * Wraps a StringBuilder that append grows and reset empties while keeping its capacity, so one
 * buffer builds many strings in turn.
 */
package com.ibm.fluidquery.mongodbcloud.sql.lib;

/** A reusable text buffer. */
public class TextBuffer {

    private final StringBuilder text;

    public TextBuffer(int capacity) {
        text = new StringBuilder(capacity);
    }

    public TextBuffer append(String value) {
        text.append(value);
        return this;
    }

    public void reset() {
        text.setLength(0);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
