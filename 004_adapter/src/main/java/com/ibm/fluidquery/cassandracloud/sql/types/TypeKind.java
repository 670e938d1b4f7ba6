/*
 * Binds an immutable SQL type, with its precision and scale, to a driver's native type id.
 * Subclasses fix the values and choose through getKind how a column's size is reported.
 */
package com.ibm.fluidquery.cassandracloud.sql.types;

/**
 * An SQL type of the engine bound to the native type id of a driver. getKind tells how a column's
 * size is reported: 1 from its precision, 2 from its scale, 3 from the type's own precision.
 */
public abstract class TypeKind implements SqlType {

    protected final int sqlType;
    protected final int precision;
    protected final int scale;
    protected final int nativeType;

    protected TypeKind(int sqlType, int precision, int scale, int nativeType) {
        this.sqlType = sqlType;
        this.precision = precision;
        this.scale = scale;
        this.nativeType = nativeType;
    }

    @Override
    public int getSqlType() {
        return sqlType;
    }

    @Override
    public int getPrecision() {
        return precision;
    }

    @Override
    public int getScale() {
        return scale;
    }

    public int getNativeType() {
        return nativeType;
    }

    /**
     * Returns 1, 2 or 3 as the class comment describes.
     */
    public abstract int getKind();
}
