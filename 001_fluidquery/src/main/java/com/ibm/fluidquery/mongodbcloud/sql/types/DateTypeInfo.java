/*
 * Uses the fraction digits as both size and scale, and keeps dateTimeType beside the JDBC code.
 */
package com.ibm.fluidquery.mongodbcloud.sql.types;

/** A date or time type; the precision is its fraction digits. */
public class DateTypeInfo extends SqlTypeInfo {

    public final int dateTimeType;

    public DateTypeInfo(int sqlType, int dateTimeType, int fractionDigits, int typeId) {
        super(sqlType, fractionDigits, fractionDigits, typeId);
        this.dateTimeType = dateTimeType;
    }
}
