/*
 * Reads the length prefixes of elements in collection values; ValueFactory uses it to cut a
 * collection into element byte ranges.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

/**
 * Reads the length that precedes each element inside a collection value; its width depends on
 * the protocol version.
 */
public interface LengthReader {

    int headerLength();

    /** The length at offset; negative means a null element. */
    int readLength(byte[] buffer, int offset);
}
