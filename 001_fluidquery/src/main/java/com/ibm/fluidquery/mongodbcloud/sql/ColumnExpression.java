/*
 * Names a column by its index in the statement's table and tags it KIND_COLUMN, so code that
 * switches on getKind can tell it apart.
 */
package com.ibm.fluidquery.mongodbcloud.sql;

/** A column of the statement's table, by its position there. */
public class ColumnExpression extends SqlExpression {

    private final int index;

    public ColumnExpression(int index) {
        super(KIND_COLUMN);
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
