/*
 * Holds a type code together with the name SqlTypes gives it; the name is computed once, in the
 * constructor.
 */
package com.ibm.fluidquery.mongodbcloud.sql;

import com.ibm.fluidquery.mongodbcloud.sql.types.SqlTypes;

/** The engine's description of a column type: its code and name. */
public class ColumnInfo {

    public final int typeCode;

    public final String typeName;

    public ColumnInfo(int typeCode) {
        this.typeCode = typeCode;
        this.typeName = SqlTypes.typeName(typeCode);
    }
}
