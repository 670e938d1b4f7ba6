/*
 * An AND node of the condition tree, which keeps its children in a ConditionList and dispatches to
 * the visitor's AND method.
 */
package com.ibm.fluidquery.sforcecloud.adapter.query;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * Conditions joined by AND.
 */
public class AndCondition extends ConditionList {

    /**
     * The varargs array is copied into the list in order. No arguments gives an empty AND.
     */
    public AndCondition(QueryCondition... conditions) {
        super(conditions);
    }

    @Override
    public int getOperator() {
        return AND;
    }

    @Override
    public void accept(ConditionVisitor visitor) throws SforceException {
        // Double dispatch: the static type of this selects visit(AndCondition), so the visitor
        // decides how the children are walked.
        visitor.visit(this);
    }
}
