/*
 * Boxes a JDBC type code into the Integer form the catalog stores, using Integer.valueOf.
 */
package com.ibm.fluidquery.sforcecloud.sql.store;

/**
 * Values of the catalog's type information.
 */
public final class SqlTypes {

    private SqlTypes() {
    }

    /** The value as the catalog stores it: a boxed integer. */
    public static Integer toSqlType(int value) {
        return Integer.valueOf(value);
    }
}
