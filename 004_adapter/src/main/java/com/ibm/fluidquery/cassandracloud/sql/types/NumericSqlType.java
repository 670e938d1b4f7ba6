/*
 * Describes numeric types with the given precision and scale.
 */
package com.ibm.fluidquery.cassandracloud.sql.types;

/**
 * An exact or approximate number type with its precision and scale.
 */
public class NumericSqlType extends TypeKind {

    public NumericSqlType(int sqlType, int precision, int scale, int nativeType) {
        super(sqlType, precision, scale, nativeType);
    }

    @Override
    public int getKind() {
        // Kind 3 reports the size from the type's own precision.
        return 3;
    }
}
