package com.ibm.fluidquery.cassandracloud.sql.map;

/**
 * Boxed values of the metadata columns, shared for the small codes used by types and flags.
 */
public final class SqlTypeMap {

    private static final Integer[] SMALL = new Integer[256];

    static {
        for (int i = 0; i < SMALL.length; i++) {
            SMALL[i] = i - 128;
        }
    }

    private SqlTypeMap() {
    }

    public static Integer of(int value) {
        return (value >= -128 && value < 128) ? SMALL[value + 128] : Integer.valueOf(value);
    }
}
