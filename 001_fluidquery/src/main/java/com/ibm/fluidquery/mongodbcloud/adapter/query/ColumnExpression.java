/*
 * Models a comparison filter. The operator doubles as the node kind, and the operand is the only
 * child. The compared value is a RowSource, which the adapter evaluates, converted to the column's
 * type, when it builds its filter. Value is the RowSource for a single literal or bound parameter.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.query;

import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.Table;
import com.ibm.fluidquery.mongodbcloud.sql.types.ColumnType;

/**
 * A comparison of an operand (a column reference or column definition) with a value. The kind is
 * the operator: 21 =, 22 >=, 23 >, 24 <, 25 <=, 26 <>.
 */
public class ColumnExpression extends AbstractExpression {

    /**
     * Operator codes 21 to 26 lie below the node kinds 28 to 36, so getKind alone tells a
     * comparison from any other node.
     */
    public static final int EQUAL = 21;
    public static final int GREATER_EQUAL = 22;
    public static final int GREATER = 23;
    public static final int LESS = 24;
    public static final int LESS_EQUAL = 25;
    public static final int NOT_EQUAL = 26;

    private final RowSource value;

    public ColumnExpression(int operator, Expression operand, RowSource value) {
        super(operator);
        addChild(operand);
        this.value = value;
    }

    public int getOperator() {
        return getKind();
    }

    public RowSource getRowSource() {
        return value;
    }

    /** The compared value converted to the given type. */
    public Object evaluateValue(BaseSession session, ColumnType type) throws SqlException {
        return value.evaluate(session, type);
    }

    @Override
    public void accept(ExpressionVisitor visitor) throws SqlException {
        visitor.visitColumnExpression(this);
    }

    /** One value of a given type: a literal or the value bound to a parameter. */
    public static class Value implements RowSource {

        private final Object value;

        private final ColumnType context;

        public Value(Object value, ColumnType context) {
            this.value = value;
            this.context = context;
        }

        @Override
        public Object evaluate(BaseSession session, ColumnType type) throws SqlException {
            // A null value stays null, and so does a value whose own type object is the requested
            // one. The test compares type objects by identity.
            if (value == null || type == context) {
                return value;
            }
            // Otherwise the value is converted from its own type to the requested one, with the
            // session's SQL context cast to Table. A context of another class makes that cast
            // fail.
            return type.convert((Table) session.getSqlContext(), value, context);
        }

        @Override
        public Object evaluate(BaseSession session) {
            return value;
        }

        @Override
        public ColumnType getContext() {
            return context;
        }

        @Override
        public Object[] evaluateAll(BaseSession session, ColumnType type) throws SqlException {
            // A single value acts as a one-element set, so callers can treat it like an IN list.
            return new Object[] {evaluate(session, type)};
        }

        @Override
        public Object[] evaluateAll(BaseSession session) {
            return new Object[] {value};
        }

        @Override
        public boolean isAggregate(int pos) {
            // A literal is not an aggregate at any position.
            return false;
        }
    }
}
