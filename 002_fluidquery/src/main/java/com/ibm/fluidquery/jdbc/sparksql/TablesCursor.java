package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksqlbase.Arguments;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.StringValue;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Provides information about the tables recognized by Spark SQL.
 */
public class TablesCursor extends RowCursor
{
    private static String footprint = "$Revision: #2 $";
    boolean firstCall;
    StringValue stringHolder;
    Statement statement;
    SparkSQLImplConnection sparkConnection;
    ArrayList<String> schemaNames = new ArrayList<String>();
    int schemaCount;
    int schemaIndex;
    ArrayList<String> results = new ArrayList<String>();
    String savedSchema, currentSchema;
    String tableFilter;
    String catalogPattern;
    String schemaPattern;
    String tablePattern;

    TablesCursor(ConnectionContext context, Arguments parameterList)
    {
        super(context);
        sparkConnection = (SparkSQLImplConnection)context.connection;
        catalogPattern = (String)parameterList.get(1);
        schemaPattern = (String)parameterList.get(2);
        tablePattern = (String)parameterList.get(3);
        parameterList.check();
        firstCall = true;
        schemaCount = 0;
        stringHolder = new StringValue();

        super.type = 2;
    }

    @Override
    public ColumnValue getValue(int columnPosition, int row) throws SQLException
    {
        // Positions 4, 7 and 8 always report "0". The table name is the requested filter itself,
        // not a fetched name.
        switch (columnPosition)
        {
            // Table type, type schema and type name.
            case 4:
            case 7:
            case 8:
                stringHolder.set("0");
                break;

            // Schema name.
            case 2:
            {
                stringHolder.set(currentSchema);
                break;
            }
            // Table name.
            case 3:
            {
                stringHolder.set(tableFilter);
                break;
            }
            default:
                stringHolder.setNull();
                break;
        }
        return stringHolder;
    }

    @Override
    public boolean next(int maxRows) throws SQLException
    {
        // Drop out if the cursor is closed.
        if (closed)
            return false;
        try
        {
            // The first call determines the qualifying table identifiers.
            if (firstCall)
            {
                tableFilter = tablePattern;
                // A non-empty catalog yields no rows. Since firstCall stays true, every later call
                // returns false as well.
                if ((null != catalogPattern) && !"".equals(catalogPattern))
                    return false;
                statement = sparkConnection.jdbcConnection.createStatement();
                firstCall = false;
                savedSchema = sparkConnection.database;
                // A schema pattern is used as a literal schema name. With no pattern, the default
                // schema is used when enabled, otherwise every schema is listed.
                if (sparkConnection.useDefaultSchema && (null == schemaPattern))
                {
                    schemaNames.add(sparkConnection.getDefaultSchema());
                    schemaCount = 1;
                }
                else if (null == schemaPattern)
                {
                    schemaCount = fetchFilteredNames("schemas", schemaNames, null,
                            false);
                }
                else
                {
                    schemaNames.add(schemaPattern);
                    schemaCount = 1;
                }
                schemaIndex = 0;
            }

            // Return a row for each remaining schema in which the table
            // exists.
            while ((schemaIndex < schemaCount))
            {
                // Advance across the qualifying schemas.
                currentSchema = schemaNames.get(schemaIndex++);
                // fetchMetadata gets no type or default lists, so its count is the number of
                // names. The connection keeps this schema as current while the row is read. The
                // saved schema is restored only once all schemas are done or a fetch fails.
                sparkConnection.database = currentSchema;
                // Collect all the table definitions associated with the table
                // filter in the current schema.
                if (0 < fetchMetadata(tableFilter, results, null, null, false))
                {
                    // Skip the schema if the table does not exist in it.
                    String result = results.get(0);
                    // schemaIndex is already advanced, so the next call resumes with the following
                    // schema.
                    if (!result.startsWith("Table ") || !result.endsWith(" does not exist"))
                        return true;
                }
            }
            // The cursor is exhausted when the schema list reaches its end.
        }
        catch (SQLException failure)
        {
            // Reinstate the original schema before passing the failure on.
            sparkConnection.database = savedSchema;
            throw failure;
        }
        // Reinstate the original schema once all schemas are done.
        sparkConnection.database = savedSchema;
        return false;
    }

    @Override
    public void open() throws SQLException
    {
        if (closed)
            return;
        closed = true;
    }
}
