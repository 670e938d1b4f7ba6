/*
 * Lists schema names as a one-column cursor. The first next() fetches every matching schema name
 * into schemaNames through fetchFilteredNames. Each later call steps schemaIndex through that
 * list. getValue reads the name at schemaIndex, so it is meaningful only after next() has returned
 * true.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksqlbase.Arguments;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.StringValue;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Provides cursor-like behavior for the schemas present in a spark cluster.
 */
public class SchemasCursor extends RowCursor
{
    private static String footprint = "$Revision: #1 $";
    Arguments parameters;
    boolean firstCall;
    SparkSQLImplConnection sparkConnection;
    ArrayList<String> schemaNames = new ArrayList<String>();
    int schemaCount;
    int schemaIndex;
    StringValue valueHolder;

    SchemasCursor(ConnectionContext context, Arguments parameterList)
    {
        super(context);
        firstCall = true;
        schemaCount = 0;
        sparkConnection = (SparkSQLImplConnection)context.connection;
        parameters = parameterList;
        valueHolder = new StringValue();

        super.type = 3;
    }

    @Override
    public ColumnValue getValue(int columnPosition, int row) throws SQLException
    {
        // The row argument is ignored; the current row is whatever schemaIndex was last set to by
        // next().
        if (1 == columnPosition)
            valueHolder.set(schemaNames.get(schemaIndex));
        else
            valueHolder.setNull();
        return valueHolder;
    }

    @Override
    public boolean next(int maxRows) throws SQLException
    {
        if (super.closed)
            return false;
        // The list is fetched only once; firstCall is cleared before fetching, so a failed or
        // empty fetch is not retried.
        if (firstCall)
        {
            firstCall = false;
            // Simple case where no schema pattern is provided: fetch all the
            // schemas and allow their names to be returned.
            if (null == parameters)
                schemaCount = fetchFilteredNames("schemas", schemaNames, null, true);
            else
            {
                // Otherwise, filter the schemas with the pattern given as the
                // first argument.
                if ("".equals((String)parameters.get(2)))
                    parameters.remove(2);
                schemaCount = fetchFilteredNames("schemas", schemaNames, null == parameters ? null
                        : (String)parameters.get(1), parameters.getBoolean(1));
            }
            // An empty result closes the cursor at once, so later calls return false through the
            // closed check.
            if (0 == schemaCount)
            {
                super.closed = true;
                return false;
            }
            schemaIndex = 0;
            return true;
        }
        // With three names, the first call returns row 0, the next two return rows 1 and 2, and
        // the fourth call closes the cursor.
        if (++schemaIndex < schemaCount)
            return true;
        super.closed = true;
        return false;
    }

    @Override
    public void open() throws SQLException
    {
        if (super.closed)
            return;
        // Marking the cursor closed makes any later next() return false without touching the list.
        super.closed = true;
    }

}
