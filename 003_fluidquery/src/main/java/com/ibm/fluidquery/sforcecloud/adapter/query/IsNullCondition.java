/*
 * Tests that an operand has no value; visitors receive it through their own visit overload.
 */
package com.ibm.fluidquery.sforcecloud.adapter.query;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * An operand that is null.
 */
public class IsNullCondition extends QueryCondition {

    private final QueryCondition operand;

    public IsNullCondition(QueryCondition operand) {
        this.operand = operand;
    }

    @Override
    public int getOperator() {
        return IS_NULL;
    }

    public QueryCondition getOperand() {
        return operand;
    }

    /**
     * getColumnNode is not overridden, so this node reports no column even when its operand is
     * one.
     */
    @Override
    public void accept(ConditionVisitor visitor) throws SforceException {
        visitor.visit(this);
    }
}
