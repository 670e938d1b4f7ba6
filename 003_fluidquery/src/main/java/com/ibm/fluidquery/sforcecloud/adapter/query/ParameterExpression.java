/*
 * An IN condition on one column whose value list starts empty and is rebound before each
 * execution; visitors still reach it through the InCondition overload, because accept is not
 * overridden.
 */
package com.ibm.fluidquery.sforcecloud.adapter.query;

import com.ibm.fluidquery.sforcecloud.adapter.AdapterConnection;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * A column matched against a set of values bound by the engine, such as the keys a join brings
 * from its other side: an IN whose values come in after planning.
 */
public class ParameterExpression extends InCondition {

    public ParameterExpression(ColumnExpression left) {
        super(left, new Object[0]);
    }

    /** Binds the values of the next execution. */
    public void setValues(Object[] values) {
        // Keeps the given array itself, so later changes to it are seen at the next resolve.
        this.comparands = values;
    }

    @Override
    public int getOperator() {
        return PARAMETER;
    }

    public ColumnExpression getLeft() {
        // The cast holds because the only constructor takes a ColumnExpression.
        return (ColumnExpression) getOperand();
    }

    /** The bound values, each as the given JDBC type. */
    public Object[] resolve(AdapterConnection connection, int valueSource) throws SforceException {
        return getComparands(connection, valueSource);
    }
}
