package com.ibm.fluidquery.sforcecloud.adapter.query;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.util.ArrayList;

/**
 * Conditions joined by OR.
 */
public class OrCondition extends QueryCondition {

    private final ArrayList<QueryCondition> conditions = new ArrayList<QueryCondition>();

    public OrCondition(QueryCondition... conditions) {
        for (QueryCondition condition : conditions)
            this.conditions.add(condition);
    }

    public void add(QueryCondition condition) {
        conditions.add(condition);
    }

    public int size() {
        return conditions.size();
    }

    public QueryCondition get(int i) {
        return conditions.get(i);
    }

    @Override
    public int getOperator() {
        return OR;
    }

    @Override
    public void accept(ConditionVisitor visitor) throws SforceException {
        visitor.visit(this);
    }
}
