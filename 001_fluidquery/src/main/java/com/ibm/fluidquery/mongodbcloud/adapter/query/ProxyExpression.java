/*
 * A null-test node of kind 33 whose only child is the tested operand. getExpression returns that
 * child through the inherited getOperand, and accept calls visitProxy.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.query;

import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

/** The operand IS NOT NULL. */
public class ProxyExpression extends AbstractExpression {

    public static final int KIND = 33;

    public ProxyExpression(Expression operand) {
        super(KIND);
        addChild(operand);
    }

    public Expression getExpression() {
        return getOperand();
    }

    @Override
    public void accept(ExpressionVisitor visitor) throws SqlException {
        visitor.visitProxy(this);
    }
}
