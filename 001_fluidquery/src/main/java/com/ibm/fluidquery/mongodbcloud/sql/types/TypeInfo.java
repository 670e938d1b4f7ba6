/*
 * Passes the engine code up as the ColumnType typeCode that convert dispatches on, keeps it again
 * as sqlType, and adds typeId.
 */
package com.ibm.fluidquery.mongodbcloud.sql.types;

/** A column type as an adapter describes it: the engine type code and the adapter's own type id. */
public abstract class TypeInfo extends ColumnType {

    public final int sqlType;

    public final int typeId;

    protected TypeInfo(int sqlType, int typeId) {
        super(sqlType);
        this.sqlType = sqlType;
        this.typeId = typeId;
    }
}
