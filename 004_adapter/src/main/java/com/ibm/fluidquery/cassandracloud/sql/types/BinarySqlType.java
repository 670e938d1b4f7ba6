/*
 * Describes a binary type whose size comes from its byte length.
 */
package com.ibm.fluidquery.cassandracloud.sql.types;

/**
 * A binary type; its precision is its maximum length in bytes.
 */
public class BinarySqlType extends TypeKind {

    public BinarySqlType(int sqlType, int length, int nativeType) {
        super(sqlType, length, 0, nativeType);
    }

    @Override
    public int getKind() {
        // Kind 1 reports the column size from its precision, here the byte length.
        return 1;
    }
}
