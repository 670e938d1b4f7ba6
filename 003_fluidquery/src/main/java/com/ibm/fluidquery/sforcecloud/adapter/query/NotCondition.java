/*
 * Negates one condition; visitors receive it through their own visit overload.
 */
package com.ibm.fluidquery.sforcecloud.adapter.query;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * The negation of a condition.
 */
public class NotCondition extends QueryCondition {

    private final QueryCondition operand;

    public NotCondition(QueryCondition operand) {
        this.operand = operand;
    }

    @Override
    public int getOperator() {
        return NOT;
    }

    public QueryCondition getOperand() {
        return operand;
    }

    /**
     * No getColumnNode override, so a negation reports no column; a visitor must look at
     * getOperand to find one.
     */
    @Override
    public void accept(ConditionVisitor visitor) throws SforceException {
        visitor.visit(this);
    }
}
