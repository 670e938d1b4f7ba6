/*
 * The shared base of AND and OR nodes: an ordered, growable list of child conditions. Subclasses
 * supply the operator and the visitor dispatch.
 */
package com.ibm.fluidquery.sforcecloud.adapter.query;

import java.util.ArrayList;

/**
 * Conditions joined by one operator (AND, OR), in order.
 */
public abstract class ConditionList extends QueryCondition {

    private final ArrayList<QueryCondition> conditions = new ArrayList<QueryCondition>();

    /**
     * Children keep their argument order. A null child is stored as given.
     */
    protected ConditionList(QueryCondition... conditions) {
        for (QueryCondition condition : conditions)
            this.conditions.add(condition);
    }

    /**
     * Appends after the constructor's children, so the order of evaluation follows the order of
     * calls.
     */
    public void add(QueryCondition condition) {
        conditions.add(condition);
    }

    public int size() {
        return conditions.size();
    }

    public QueryCondition get(int i) {
        return conditions.get(i);
    }
}
