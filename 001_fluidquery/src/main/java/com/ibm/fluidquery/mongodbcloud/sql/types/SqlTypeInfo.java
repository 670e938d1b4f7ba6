/*
 * Adds the size and scale that each concrete type fixes once; subclasses fill size with a length,
 * a precision or fraction digits.
 */
package com.ibm.fluidquery.mongodbcloud.sql.types;

/** A type with a size (length or precision) and a scale. */
public abstract class SqlTypeInfo extends TypeInfo {

    public final long size;

    public final int scale;

    protected SqlTypeInfo(int sqlType, long size, int scale, int typeId) {
        super(sqlType, typeId);
        this.size = size;
        this.scale = scale;
    }
}
