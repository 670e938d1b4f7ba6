/*
 * Describes character types; lengths beyond the int range are clamped.
 */
package com.ibm.fluidquery.cassandracloud.sql.types;

/**
 * A character type; its precision is its maximum length.
 */
public class StringSqlType extends TypeKind {

    public StringSqlType(SqlTypeRegistry registry, int sqlType, long length, int nativeType) {
        // Lengths longer than an int can hold become Integer.MAX_VALUE; the registry argument is
        // not used.
        super(sqlType, (int) Math.min(length, Integer.MAX_VALUE), 0, nativeType);
    }

    @Override
    public int getKind() {
        // Kind 1 reports the size from the precision, here the maximum length.
        return 1;
    }
}
