/*
 * A column leaf built from a SQL column, which keeps the SQL column for callers while passing its
 * native column to the base class.
 */
package com.ibm.fluidquery.sforcecloud.adapter.query;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMetadata;

/**
 * A column operand named through its SQL column.
 */
public class ColumnExpression extends ColumnCondition {

    private final ColumnMetadata metadata;

    public ColumnExpression(ColumnMetadata metadata) {
        // The base class stores the native ColumnInfo, so getColumn returns the native column and
        // getMetadata returns the SQL one.
        super(metadata.getColumnInfo());
        this.metadata = metadata;
    }

    public ColumnMetadata getMetadata() {
        return metadata;
    }
}
