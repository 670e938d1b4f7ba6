/*
 * An AND node. The constructor adds the terms as children in the order given, and accept calls
 * visitList. An empty argument list gives a node with no children.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.query;

import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

/** Terms that must all hold (AND). */
public class ExpressionList extends AbstractExpression {

    public static final int KIND = 28;

    public ExpressionList(Expression... terms) {
        super(KIND);
        for (Expression term : terms) {
            addChild(term);
        }
    }

    @Override
    public void accept(ExpressionVisitor visitor) throws SqlException {
        visitor.visitList(this);
    }
}
