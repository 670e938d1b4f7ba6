package com.ibm.fluidquery.mongodbcloud.adapter.query;

import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.types.ColumnType;

/**
 * Source of evaluated values.
 */
public interface RowSource
{
    /**
     * Revision information.
     */
    static String revision = "$Revision: #1 $";
    /**
     * Evaluate expression.
     */
    public Object evaluate(BaseSession session,ColumnType context);
    /**
     * Evaluate expression.
     */
    public Object evaluate(BaseSession session) throws SqlException;
    /**
     * Retrieve context type.
     */
    public ColumnType getContext();
    /**
     * Evaluate all.
     */
    public Object[] evaluateAll(BaseSession session,ColumnType context);
    /**
     * Evaluate all.
     */
    public Object[] evaluateAll(BaseSession session) throws SqlException;
    /**
     * Determine if the expression at the specified position is aggregate.
     */
    public boolean isAggregate(int pos);
}
