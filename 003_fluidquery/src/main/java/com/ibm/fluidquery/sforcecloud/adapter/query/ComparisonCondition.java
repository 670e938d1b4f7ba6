/*
 * A comparison node: an operator, an operand subtree and a raw comparand, with an optional flag
 * that replaces the value by a date constant. The comparand is stored as given and converted only
 * when a visitor asks for it with a JDBC type. getColumnNode finds the compared column through the
 * operand.
 */
package com.ibm.fluidquery.sforcecloud.adapter.query;

import com.ibm.fluidquery.sforcecloud.adapter.AdapterConnection;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * A comparison of an operand with a value: =, &gt;=, &gt;, &lt;, &lt;=, != or LIKE. Flags mark a
 * comparison with a date constant instead of a value: 9 TODAY, 42 NOW.
 */
public class ComparisonCondition extends QueryCondition {

    public static final int FLAG_TODAY = 9;
    public static final int FLAG_NOW = 42;

    /**
     * An operator code such as =, < or LIKE, inherited from QueryCondition; getOperator returns
     * it.
     */
    private final int operator;
    private final QueryCondition operand;
    /**
     * Stored as given and converted again on each getComparand call.
     */
    private final Object comparand;
    /**
     * 0 means no flag; otherwise it holds FLAG_TODAY or FLAG_NOW.
     */
    private final int flag;

    public ComparisonCondition(int operator, QueryCondition operand, Object comparand) {
        this(operator, operand, comparand, 0);
    }

    public ComparisonCondition(int operator, QueryCondition operand, Object comparand, int flag) {
        this.operator = operator;
        this.operand = operand;
        this.comparand = comparand;
        this.flag = flag;
    }

    @Override
    public int getOperator() {
        return operator;
    }

    public QueryCondition getOperand() {
        return operand;
    }

    public boolean hasFlag(int test) {
        // The non-zero check means hasFlag(0) is false even for an unflagged comparison.
        return flag != 0 && flag == test;
    }

    /** The value compared with, as the given JDBC type. */
    public Object getComparand(AdapterConnection connection, int dataType) throws SforceException {
        // Passes the stored comparand and the requested type to convert. For example, a caller
        // holding a DATE column passes Types.DATE.
        return convert(comparand, dataType);
    }

    @Override
    public ColumnCondition getColumnNode() {
        // Delegates to the operand, so an operand that is a ColumnCondition returns itself.
        return operand.getColumnNode();
    }

    @Override
    public void accept(ConditionVisitor visitor) throws SforceException {
        visitor.visit(this);
    }
}
