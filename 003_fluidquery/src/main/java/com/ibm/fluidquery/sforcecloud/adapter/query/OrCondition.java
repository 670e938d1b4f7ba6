/*
 * Joins any number of conditions with OR; the list itself is kept by ConditionList.
 */
package com.ibm.fluidquery.sforcecloud.adapter.query;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * Conditions joined by OR.
 */
public class OrCondition extends ConditionList {

    public OrCondition(QueryCondition... conditions) {
        super(conditions);
    }

    @Override
    public int getOperator() {
        return OR;
    }

    /**
     * Dispatches to the visitor's OR overload, not to the children.
     */
    @Override
    public void accept(ConditionVisitor visitor) throws SforceException {
        visitor.visit(this);
    }
}
