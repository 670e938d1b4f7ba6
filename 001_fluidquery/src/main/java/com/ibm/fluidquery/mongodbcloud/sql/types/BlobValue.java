/*
 * Keeps the array and returns it as is from getBytes, so callers share it and can change it.
 */
package com.ibm.fluidquery.mongodbcloud.sql.types;

import com.ibm.fluidquery.mongodbcloud.sql.Table;

import java.util.Arrays;

/** A binary value held in memory; with copy set the bytes given are copied first. */
public class BlobValue implements BinaryValue {

    private final byte[] data;

    public BlobValue(byte[] data, boolean copy) {
        this.data = copy ? data.clone() : data;
    }

    @Override
    public byte[] getBytes() {
        return data;
    }

    @Override
    public long getLength(Table session) {
        return data.length;
    }

    @Override
    public boolean equals(Object other) {
        // Equal to any BinaryValue holding the same bytes, whatever its class; hashCode also uses
        // only the bytes.
        return other instanceof BinaryValue && Arrays.equals(data, ((BinaryValue) other).getBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
