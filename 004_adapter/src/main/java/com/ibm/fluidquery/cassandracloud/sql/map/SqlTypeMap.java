/*
 * Boxes small int codes for metadata column values.
 */
package com.ibm.fluidquery.cassandracloud.sql.map;

/**
 * Boxed values of the metadata columns; Integer.valueOf shares the small codes used by types and
 * flags.
 */
public final class SqlTypeMap {

    private SqlTypeMap() {
    }

    public static Integer of(int value) {
        // Integer.valueOf reuses cached boxes for values from -128 to 127, so common codes do not
        // allocate.
        return Integer.valueOf(value);
    }
}
