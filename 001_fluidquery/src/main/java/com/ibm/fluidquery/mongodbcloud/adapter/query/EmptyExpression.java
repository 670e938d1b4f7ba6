/*
 * A leaf node of kind 36 with no children and no state. accept routes it to visitEmpty.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.query;

import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

/** A term the engine keeps for itself, which no adapter can push down. */
public class EmptyExpression extends AbstractExpression {

    public static final int KIND = 36;

    public EmptyExpression() {
        super(KIND);
    }

    @Override
    public void accept(ExpressionVisitor visitor) throws SqlException {
        visitor.visitEmpty(this);
    }
}
