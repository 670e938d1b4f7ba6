/*
 * Reaches a column of a parent table through a foreign key; nesting one reference in another
 * follows a chain of keys.
 */
package com.ibm.fluidquery.sforcecloud.adapter.query;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.ReferenceMetadata;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * An operand reached through a foreign key: the operand (a column, or a further reference) of the
 * parent table the key points at.
 */
public class ReferenceCondition extends QueryCondition {

    private final ReferenceMetadata link;
    private final QueryCondition operand;

    public ReferenceCondition(ReferenceMetadata link, QueryCondition operand) {
        this.link = link;
        this.operand = operand;
    }

    public ReferenceMetadata getLink() {
        return link;
    }

    public QueryCondition getOperand() {
        return operand;
    }

    @Override
    public int getOperator() {
        return REFERENCE;
    }

    /**
     * Passes through the whole chain, so a reference to a reference to a column reports that final
     * column, or null if the innermost operand has none.
     */
    @Override
    public ColumnCondition getColumnNode() {
        return operand.getColumnNode();
    }

    @Override
    public void accept(ConditionVisitor visitor) throws SforceException {
        visitor.visit(this);
    }
}
