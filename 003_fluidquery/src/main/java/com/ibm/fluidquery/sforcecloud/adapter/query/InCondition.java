/*
 * Matches an operand against a fixed list of values, converting each value to the column's JDBC
 * type only when a visitor asks for them.
 */
package com.ibm.fluidquery.sforcecloud.adapter.query;

import com.ibm.fluidquery.sforcecloud.adapter.AdapterConnection;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * An operand IN a list of values.
 */
public class InCondition extends QueryCondition {

    private final QueryCondition operand;
    /**
     * Protected and not final so ParameterExpression can rebind the list between executions.
     */
    protected Object[] comparands;

    public InCondition(QueryCondition operand, Object[] comparands) {
        this.operand = operand;
        this.comparands = comparands;
    }

    @Override
    public int getOperator() {
        return IN;
    }

    public QueryCondition getOperand() {
        return operand;
    }

    /** The values, each as the given JDBC type. */
    public Object[] getComparands(AdapterConnection connection, int dataType) throws SforceException {
        // A new array on every call, so the stored values stay unconverted; an empty list gives an
        // empty array, and a value the type cannot hold throws SforceException.
        Object[] values = new Object[comparands.length];
        for (int i = 0; i < values.length; i++)
            values[i] = convert(comparands[i], dataType);
        return values;
    }

    @Override
    public ColumnCondition getColumnNode() {
        return operand.getColumnNode();
    }

    @Override
    public void accept(ConditionVisitor visitor) throws SforceException {
        visitor.visit(this);
    }
}
