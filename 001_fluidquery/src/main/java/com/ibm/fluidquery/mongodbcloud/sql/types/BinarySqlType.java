/*
 * Passes the length through as the size, with the scale fixed at 0.
 */
package com.ibm.fluidquery.mongodbcloud.sql.types;

/** A binary type of a given length. */
public class BinarySqlType extends SqlTypeInfo {

    public BinarySqlType(int sqlType, long length, int typeId) {
        super(sqlType, length, 0, typeId);
    }
}
