/*
 * Passes precision on as size and the scale unchanged; ColumnType's DOUBLE and NUMERIC are built
 * from it.
 */
package com.ibm.fluidquery.mongodbcloud.sql.types;

/** An exact or approximate number of a given precision and scale. */
public class NumericTypeInfo extends SqlTypeInfo {

    public NumericTypeInfo(int sqlType, long precision, int scale, int typeId) {
        super(sqlType, precision, scale, typeId);
    }
}
