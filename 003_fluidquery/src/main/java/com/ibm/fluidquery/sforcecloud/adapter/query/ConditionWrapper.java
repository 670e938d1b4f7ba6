/*
 * Holds one condition so that it stays a single unit inside a combined condition, while every
 * visitor sees only the held condition, because accept forwards to it.
 */
package com.ibm.fluidquery.sforcecloud.adapter.query;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * A condition kept whole where it is combined with others: it visits as the condition it holds.
 */
public class ConditionWrapper extends QueryCondition {

    private final QueryCondition inner;

    public ConditionWrapper(QueryCondition inner) {
        this.inner = inner;
    }

    public QueryCondition getInner() {
        return inner;
    }

    @Override
    public int getOperator() {
        return WRAPPER;
    }

    @Override
    public ColumnCondition getColumnNode() {
        return inner.getColumnNode();
    }

    @Override
    public void accept(ConditionVisitor visitor) throws SforceException {
        // Forwarding means no visit method ever receives a wrapper; only getOperator returns
        // WRAPPER.
        inner.accept(visitor);
    }
}
