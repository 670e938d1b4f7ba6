/*
 * Stores the length as size with scale 0, and keeps the category object itself, so later changes
 * to it show here.
 */
package com.ibm.fluidquery.mongodbcloud.sql.types;

/** A character type of a given length, fixed or variable as its category says. */
public class ScalarTypeInfo extends SqlTypeInfo {

    public final TypeCategory category;

    public ScalarTypeInfo(TypeCategory category, int sqlType, long length, int typeId) {
        super(sqlType, length, 0, typeId);
        this.category = category;
    }
}
