/*
 * Wraps a byte array so that two values compare equal by content.
 */
package com.ibm.fluidquery.cassandracloud.sql.types;

import java.util.Arrays;

/**
 * A binary value.
 */
public class BytesValue {

    private final byte[] bytes;

    public BytesValue(byte[] bytes) {
        // Keeps the array it is given without copying, so changing that array later changes this
        // value and its hash.
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public boolean equals(Object other) {
        // Compares contents, so two separate arrays holding the same bytes are equal.
        return other instanceof BytesValue && Arrays.equals(bytes, ((BytesValue) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
