/*
 * An IN-list node of kind 31. The column is the only child, and the values are a DistinctValueSet
 * kept outside the tree. Each getValues call evaluates the set again for the session, either raw
 * or converted to a column type.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.query;

import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.types.ColumnType;

/** A column IN a set of values. */
public class ValueExpression extends AbstractExpression {

    public static final int KIND = 31;

    private final DistinctValueSet values;

    public ValueExpression(ColumnRef column, DistinctValueSet values) {
        super(KIND);
        addChild(column);
        this.values = values;
    }

    public Object[] getValues(BaseSession session) throws SqlException {
        return values.evaluateAll(session);
    }

    public Object[] getValues(BaseSession session, ColumnType type) throws SqlException {
        return values.evaluateAll(session, type);
    }

    @Override
    public void accept(ExpressionVisitor visitor) throws SqlException {
        visitor.visitValue(this);
    }
}
