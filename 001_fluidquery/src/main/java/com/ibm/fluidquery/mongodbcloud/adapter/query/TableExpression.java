/*
 * A node of kind 32 whose only child is the tested operand. accept calls visitTable, the
 * counterpart of visitProxy for IS NOT NULL.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.query;

import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

/** The operand IS NULL (missing from the document or null). */
public class TableExpression extends AbstractExpression {

    public static final int KIND = 32;

    public TableExpression(Expression operand) {
        super(KIND);
        addChild(operand);
    }

    @Override
    public void accept(ExpressionVisitor visitor) throws SqlException {
        visitor.visitTable(this);
    }
}
