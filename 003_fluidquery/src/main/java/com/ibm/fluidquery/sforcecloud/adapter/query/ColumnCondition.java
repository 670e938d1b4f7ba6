/*
 * A leaf of the condition tree that stands for a column of the queried object, identified by a
 * ColumnSpec.
 */
package com.ibm.fluidquery.sforcecloud.adapter.query;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnSpec;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * A column of the queried object, as the operand of a condition.
 */
public class ColumnCondition extends QueryCondition {

    /**
     * The native column with its owning object; it is fixed at construction.
     */
    private final ColumnSpec column;

    public ColumnCondition(ColumnSpec column) {
        this.column = column;
    }

    public ColumnSpec getColumn() {
        return column;
    }

    @Override
    public int getOperator() {
        return COLUMN;
    }

    @Override
    public ColumnCondition getColumnNode() {
        return this;
    }

    @Override
    public void accept(ConditionVisitor visitor) throws SforceException {
        visitor.visit(this);
    }
}
