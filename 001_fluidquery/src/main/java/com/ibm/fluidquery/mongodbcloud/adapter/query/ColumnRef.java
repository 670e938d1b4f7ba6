/*
 * Wraps one column's metadata as a leaf operand of comparisons, IN lists, null tests and join
 * filters. getSource returns that column, and accept calls the visitor's column-reference method.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.query;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

/** A column of the queried table as an operand. */
public class ColumnRef extends AbstractExpression {

    public static final int KIND = 30;

    private final ColumnMetadata column;

    public ColumnRef(ColumnMetadata column) {
        super(KIND);
        this.column = column;
    }

    @Override
    public ColumnMetadata getSource() {
        return column;
    }

    @Override
    public void accept(ExpressionVisitor visitor) throws SqlException {
        visitor.visitColumnRef(this);
    }
}
