/*
 * A node of kind 34 whose only child is the sub-query's join column reference. accept sends it to
 * visitFilter.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.query;

import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

/** The join column of a sub-query, matched against the row of its parent. */
public class FilterExpression extends AbstractExpression {

    public static final int KIND = 34;

    public FilterExpression(ColumnRef joinColumn) {
        super(KIND);
        addChild(joinColumn);
    }

    @Override
    public void accept(ExpressionVisitor visitor) throws SqlException {
        visitor.visitFilter(this);
    }
}
