/*
 * Collects values into a hash set so that equal values are kept once, and hands them out as arrays
 * through the row source interface. On the way out, the array can be converted from the set's own
 * column type to a caller's type, using the session's SQL context cast to a table. The
 * single-value evaluate methods delegate to the array form.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.query;

import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.Table;
import com.ibm.fluidquery.mongodbcloud.sql.error.ErrorCodes;
import com.ibm.fluidquery.mongodbcloud.sql.types.ColumnType;

import java.util.HashSet;

/**
 * Row source holding a set of distinct values.
 */
public class DistinctValueSet implements RowSource
{
    static String revision = "$Revision: #1 $";
    /**
     * Holds the constructor's dataType argument unchanged.
     */
    public final int arity;
    private final ColumnType context;
    /**
     * Equality follows equals and hashCode, so a duplicate added later is dropped, and the order
     * of the returned arrays is unspecified.
     */
    private HashSet<Object> values = new HashSet<Object>();

    public DistinctValueSet(final int dataType,final ColumnType context)
    {
        arity = dataType;
        this.context = context;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Object evaluate(final BaseSession session,final ColumnType context) throws SqlException
    {
        ErrorCodes.require(false);
        return evaluateAll(session, context);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Object evaluate(final BaseSession session) throws SqlException
    {
        ErrorCodes.require(false);
        return evaluateAll(session);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] evaluateAll(final BaseSession session,final ColumnType context) throws SqlException
    {
        final Object[] result = new Object[values.size()];
        values.toArray(result);
        // Types are compared by reference, so when the caller passes the same ColumnType object
        // the values come back unconverted.
        if (context!=this.context)
        {
            for (int x=0;x<result.length;x++)
            {
                final Object v = result[x];
                // Null entries stay null and are never passed to convert.
                if (v!=null)
                    result[x] = context.convert((Table)session.getSqlContext(), v, this.context);
            }
        }
        return result;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] evaluateAll(final BaseSession session) throws SqlException
    {
        // No conversion is done here; the values come back as stored.
        final Object[] result = new Object[values.size()];
        values.toArray(result);
        return result;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public ColumnType getContext()
    {
        return context;
    }
    /**
     * Add a value to the set.
     */
    public void add(final Object value)
    {
        values.add(value);
    }
    /**
     * Remove all values.
     */
    public void clear()
    {
        values.clear();
    }
    /**
     * Retrieve number of values.
     */
    public int size()
    {
        return values.size();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAggregate(final int pos)
    {
        return false;
    }
}
