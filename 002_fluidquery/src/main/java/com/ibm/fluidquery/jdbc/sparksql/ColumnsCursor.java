package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksqlbase.Arguments;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.IntValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ShortValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.StringValue;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Provides information about the columns of the tables that match the
 * requested schema and table patterns.
 */
public class ColumnsCursor extends RowCursor
{
    private static String footprint = "$Revision: #6 $";
    boolean firstCall;
    StringValue stringHolder;
    IntValue intHolder;
    ShortValue shortHolder;
    Statement statement;
    SparkSQLImplConnection sparkConnection;
    Arguments parameters;
    ArrayList<String> schemaNames = new ArrayList<String>();
    int schemaCount;
    int schemaIndex;
    ArrayList<String> tableNames = new ArrayList<String>();
    int tableCount;
    int tableIndex;
    ArrayList<String> rowNames = new ArrayList<String>();
    int rowTotal;
    int rowIndex;
    ArrayList<String> typeNames = new ArrayList<String>();
    ArrayList<String> defaultValues = new ArrayList<String>();
    String savedSchema, currentSchema, currentTable;
    ColumnInfo currentColumn;

    /**
     * The statement and the schema list are set up on the first call to next(), not here.
     */
    ColumnsCursor(ConnectionContext context, Arguments parameterList)
    {
        super(context);
        sparkConnection = (SparkSQLImplConnection)context.connection; 
        parameters = parameterList;
        firstCall = true;
        schemaCount = tableCount = 0;

        stringHolder = new StringValue();
        intHolder = new IntValue(sparkConnection.jdbcConnection);
        shortHolder = new ShortValue(sparkConnection.jdbcConnection);

        super.type = 1;
    }

    @Override
    public ColumnValue getValue(int columnPosition, int businessMode) throws SQLException
    {
        // next() advances rowIndex past the row it returns, so the current row sits at rowIndex -
        // 1 in the per-table lists.
        int row = rowIndex - 1;

        boolean charType = false;
        switch (columnPosition)
        {
            /*
             * 1 TABLE_CAT String => Table catalog (may be null) 2 TABLE_SCHEM
             * String => Table schema (may be null) 3 TABLE_NAME String => Table
             * name 4 COLUMN_NAME String => Column name 5 DATA_TYPE int => SQL
             * type from java.sql.Types 6 TYPE_NAME String => Data source
             * dependent type name 7 COLUMN_SIZE int => Column size. For char or
             * date types this is the maximum number of characters, for numeric
             * or decimal types this is precision. 8 BUFFER_LENGTH is not used.
             * 9 DECIMAL_DIGITS int => the number of fractional digits 10
             * NUM_PREC_RADIX int => Radix (typically either 10 or 2) 11
             * NULLABLE int => is NULL allowed. columnNoNulls - might not allow
             * NULL values columnNullable - definitely allows NULL values
             * columnNullableUnknown - nullability unknown 12 REMARKS String =>
             * comment describing column (may be null) 13 COLUMN_DEF String =>
             * default value (may be null) 14 SQL_DATA_TYPE int => unused 15
             * SQL_DATETIME_SUB int => unused 16 CHAR_OCTET_LENGTH int => for
             * char types the maximum number of bytes in the column 17
             * ORDINAL_POSITION int => index of column in table (starting at 1)
             * 18 IS_NULLABLE String => "NO" means column definitely does not
             * allow NULL values; "YES" means the column might allow NULL
             * values. An empty string means nobody knows. 19 SCOPE_CATLOG
             * String => catalog of table that is the scope of a reference
             * attribute (null if DATA_TYPE isn't REF) 20 SCOPE_SCHEMA String =>
             * schema of table that is the scope of a reference attribute (null
             * if the DATA_TYPE isn't REF) 21 SCOPE_TABLE String => table name
             * that this the scope of a reference attribure (null if the DATA_TYPE
             * isn't REF) 22 SOURCE_DATA_TYPE short => source type of a distinct
             * type or user-generated Ref type, SQL type from java.sql.Types
             * (null if DATA_TYPE isn't DISTINCT or user-generated REF) 23
             * IS_AUTOINCREMENT String => Indicates whether this column is auto
             * incremented YES -- if it is auto incremented NO -- if it is not
             * auto incremented empty string -- if it cannot be determined
             * whether it is auto incremented (ISO/IEC 9075:2003 4.14.10
             */
            // Table schema.
            case 2:
            {
                stringHolder.set(currentSchema);
                return stringHolder;
            }
            // Table name.
            case 3:
            {
                stringHolder.set(currentTable);
                return stringHolder;
            }
            // Column name.
            case 4:
            {
                stringHolder.set(rowNames.get(row));
                return stringHolder;
            }
            // SQL type from java.sql.Types.
            case 5:
            {
                intHolder.set(currentColumn.dataType.shortValue());
                return intHolder;
            }
            // Data source dependent type name.
            case 6:
            {
                // Parameters are dropped from the type name: "varchar(20)" becomes "varchar" and
                // "decimal(10,2)" becomes "decimal". "varchar" does not start with "char", so the
                // two tests never both apply.
                String columnType = typeNames.get(row);
                if (columnType.startsWith("varchar"))
                    columnType = "varchar";
                if (columnType.startsWith("char"))
                    columnType = "char";
                if (columnType.startsWith("decimal"))
                    columnType = "decimal";
                stringHolder.set(columnType);
                return stringHolder;
            }
            // Column size.
            case 7:
            {
                // See the JavaDoc for java.sql.DatabaseMetaData for the rules
                // on defining the length and scale of various types.
                String type = typeNames.get(row);
                // "varchar(40)" gives 40, a bare "varchar" gives 65355 and a bare "char" gives
                // 255. Because of the short-circuit, charType is set only when the type is not
                // varchar. Types other than these and decimal take the size from the looked-up
                // column info.
                int length = 65355;
                if (type.startsWith("varchar") || (charType = type.startsWith("char")))
                {
                    int left = type.indexOf('(');
                    int right = type.indexOf(')');
                    if (left != -1 && right != -1)
                        length = Integer.parseInt(type.substring(left + 1, right));
                    else if (charType)
                        length = 255;
                    intHolder.set(length);
                }
                // decimal field. SCHEMA(precision, scale)
                else if (type.startsWith("decimal"))
                {
                    // Precision is the number before the comma, or before the closing parenthesis
                    // when there is no scale. "decimal(12,3)" and "decimal(12)" both give 12, and
                    // a bare "decimal" gives 10.
                    int left = type.indexOf('(');
                    int right = type.indexOf(',');
                    if (-1 == right)
                        right = type.indexOf(')');
                    if (left != -1 && right != -1)
                        length = Integer.parseInt(type.substring(left + 1, right));
                    else
                        length = 10;
                    intHolder.set(length);
                }
                else
                    intHolder.set(currentColumn.columnSize.intValue());
                return intHolder;
            }
            // A column's transfer size in bytes.
            case 8:
            {
                String type = typeNames.get(row);
                if (type.startsWith("varchar") || (charType = type.startsWith("char")))
                {
                    int left = type.indexOf('(');
                    int right = type.indexOf(')');
                    int length;
                    if (left != -1 && right != -1)
                        length = Integer.parseInt(type.substring(left + 1, right));
                    else
                        length = charType ? 255 : 65355;
                    intHolder.set(length);
                }
                else if (type.startsWith("decimal"))
                {
                    int left = type.indexOf('(');
                    int right = type.indexOf(',');
                    if (-1 == right)
                        right = type.indexOf(')');
                    int precision;
                    if (left != -1 && right != -1)
                        precision = Integer.parseInt(type.substring(left + 1, right));
                    else
                        precision = 10;
                    // Two bytes are added to the precision, so "decimal(12,3)" reports 14.
                    intHolder.set(precision + 2);
                }
                else if ("string".equals(type) || "binary".equals(type))
                    intHolder.set(Integer.MAX_VALUE);
                else if ("int".equals(type) || "float".equals(type))
                    intHolder.set(4);
                else if ("bigint".equals(type) || "double".equals(type))
                    intHolder.set(8);
                else if ("boolean".equals(type) || "tinyint".equals(type))
                    intHolder.set(1);
                else if ("smallint".equals(type))
                    intHolder.set(2);
                else if ("timestamp".equals(type))
                    intHolder.set(16);
                return intHolder;
            }
            // The number of fractional digits
            case 9:
            {
                String type = typeNames.get(row);
                Short digits = null;
                // See DECIMAL_DIGITS in the JavaDoc for java.sql.DatabaseMetaData.
                if (type.startsWith("decimal"))
                {
                    // Scale sits between the comma and the closing parenthesis, so "decimal(12,3)"
                    // gives 3, and no comma gives 0. Other types take the digits from the column
                    // info, which may be null.
                    int left = type.indexOf(',');
                    int right = type.indexOf(')');
                    if (left != -1 && right != -1)
                        digits = Short.parseShort(type.substring(left + 1, right));
                    else
                        digits = 0;
                }
                else
                    digits = currentColumn.decimalDigets;
                if (null == digits)
                    shortHolder.setNull();
                else
                    shortHolder.set(digits.shortValue());
                return shortHolder;
            }
            // Radix.
            case 10:
            {
                Integer radix = currentColumn.radix;
                if (null == radix)
                    intHolder.setNull();
                else
                    intHolder.set(radix.intValue());
                return intHolder;
            }
            // Is NULL allowed: columnNoNulls - not allow NULL values: columnNullable -
            // definitely allow NULL values: columnNullableUnknown nullability
            // unknown.
            case 11:
            {
                // All columns are reported as nullable.
                intHolder.set(ResultSetMetaData.columnNullable);
                return intHolder;
            }
            // A comment describing column.
            case 12:
            {
                // REMARKS is read from the third list filled by fetchMetadata, at the same row.
                String remark = defaultValues.get(row);
                if (null == remark)
                    stringHolder.setNull();
                else
                    stringHolder.set(remark);
                return stringHolder;
            }
            // SQL data type: unused.
            case 14:
            {
                intHolder.set(currentColumn.dataType.shortValue());
                return intHolder;
            }
            // SQL datatype subtype : unused.
            case 15:
            {
                // Only "timestamp" gets a subtype, 3; every other type reports null.
                if (typeNames.get(row).equals("timestamp"))
                    intHolder.set(3);
                else
                    intHolder.setNull();
                return intHolder;
            }
            // For char or datetime types: the maximum number of bytes in the
            // column.
            case 16:
            {
                String type = typeNames.get(row);
                if (type.startsWith("varchar") || (charType = type.startsWith("char")))
                {
                    int left = type.indexOf('(');
                    int right = type.indexOf(')');
                    int length;
                    if (left != -1 && right != -1)
                        length = Integer.parseInt(type.substring(left + 1, right));
                    else
                        length = charType ? 255 : 65355;
                    intHolder.set(length);
                }
                // string, array, and map field
                else if (type.startsWith("string") || type.startsWith("array") || type.startsWith("map")
                        || type.startsWith("struct") || type.startsWith("binary"))
                    intHolder.set(currentColumn.columnSize.intValue());
                else
                    intHolder.setNull();
                return intHolder;
            }
            // Index of column in table, starting at one.
            case 17:
            {
                // rowIndex is already one past the list index, so it equals the one-based ordinal.
                intHolder.set(rowIndex);
                return intHolder;
            }
            // "No" means column definitely does not allow NULL values: "Yes" means
            // the column might allow NULL values.
            // An empty string means nobody(?) knows.
            case 18:
            {
                // All columns are reported as nullable.
                stringHolder.set("YES");
                return stringHolder;
            }
            // Indicates whether this column is auto incremented Yes -- if it is auto
            // incremented NO -- if it is not auto incremented empty string -- if it cannot
            // be determined whether it is auto incremented (ISO/IEC 9075:2003 4.14.10).
            case 23:
            {
                stringHolder.set("NO");
                return stringHolder;
            }
        }
        // Positions with no case, such as the catalog and the scope columns, report null.
        stringHolder.setNull();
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
            // Attempt to return the next row in the stored set from the table
            // definition retrieved during the last call.
            if ("".equals((String)parameters.get(1)))
                parameters.remove(1);
            String partitionInfo = "# Partition Information";
            if (rowIndex < rowTotal)
            {
                // A blank name followed by "# Partition Information" ends the column list, and the
                // rows after it are not reported. Resetting the counters moves on to the next
                // table.
                if (rowNames.get(rowIndex).trim().equals("") && rowNames.get(rowIndex + 1).trim().equals(partitionInfo))
                {
                    rowIndex = rowTotal = 0;
                }
                else
                {
                    // Column info is looked up by the full type text, parameters included.
                    currentColumn = sparkConnection.typeRegistry.find(typeNames.get(rowIndex));
                    ++rowIndex;
                    return true;
                }
            }
            else
                rowIndex = rowTotal = 0;
            // The first call must also retrieve all the workable schema names
            // to fill a list for use in the test for a match for the request.
            if (firstCall)
            {
                // An empty schema pattern yields no rows. firstCall then stays true, so every
                // later call also returns false. A null pattern goes on to list schemas.
                String usePattern = (String)parameters.get(2);
                if ((null == usePattern) || !(0 == usePattern.length()))
                {
                    statement = sparkConnection.jdbcConnection.createStatement();
                    firstCall = false;
                    // The connection's current schema follows the schema being visited. It is
                    // restored from this saved value when the cursor runs out or a fetch fails.
                    savedSchema = sparkConnection.database;
                    // The connection's default schema stands in for a null or "%" pattern when the
                    // connection is set to use it.
                    if (sparkConnection.useDefaultSchema && (usePattern == null || usePattern.equals("%")))
                    {
                        schemaNames.add(sparkConnection.getDefaultSchema());
                        schemaCount = 1;
                    }
                    else if ((null == usePattern) || usePattern.contains("%") || usePattern.contains("_"))
                    	schemaCount = fetchFilteredNames("schemas", schemaNames, usePattern, parameters.getBoolean(2));
                    else 
                    {
                    	// A pattern without % or _ is taken as a literal schema name and is not
                    	// checked for existence.
                    	schemaNames.add(usePattern);
                    	schemaCount = 1;
                    }
                    schemaIndex = 0;
                }
                else
                    return false;
            }
            // The most common case is to use the Metadata fetcher against the
            // generated schema list to retrieve the table list and use THAT
            // against the fetcher for a standard request for metadata.
iterationLoop: //
            while ((null != currentSchema) || (schemaIndex < schemaCount))
            {
                // Advance to the next schema, if necessary, before continuing the
                // loop. Also, the next code block will run for the first time here.
                if (null == currentSchema)
                {
                    String tableName = (String)parameters.get(3);
                    boolean usePattern = parameters.getBoolean(3);
                    tableNames.clear();
                    currentSchema = schemaNames.get(schemaIndex++);
                    sparkConnection.database = currentSchema;
                    // As with schemas, a table name without % or _ is used literally, without
                    // listing tables.
                    if ((null == tableName) || tableName.contains("%") || tableName.contains("_"))
                        tableCount = fetchFilteredNames("tables", tableNames, tableName, usePattern);
                    else 
                    {
                    	tableNames.add(tableName);
                    	tableCount = 1;
                    }
                    tableIndex = 0;
                }
                // Fetch the column definitions of the next table in the current
                // schema, if any is left.
                if (tableIndex < tableCount)
                {
                    // Retrieve the metadata associated with the next table in
                    // the table list.
                    currentTable = tableNames.get(tableIndex++);
                    // Because a defaults list is passed, the row total is the number of defaults.
                    // The three lists are replaced for each table.
                    rowTotal = fetchMetadata(currentTable, rowNames, typeNames, defaultValues,
                            false);
                    if (0 < rowTotal)
                    {
                        // Move on to the next schema if this table does not
                        // exist.
                        String tableEcho = rowNames.get(0);
                        // The remaining tables of this schema are dropped too. Clearing
                        // currentSchema makes the next pass refill the table list from the next
                        // schema.
                        if (tableEcho.startsWith("Table ") && tableEcho.endsWith(" does not exist"))
                        {
                            currentSchema = null;
                            rowTotal = 0;
                            continue iterationLoop;
                        }
                        currentColumn = sparkConnection.typeRegistry.find(typeNames.get(0));
                        // The first column is returned here, and later calls serve the rest from
                        // the stored lists.
                        rowIndex = 1;
                        return true;
                    }
                    // Otherwise, if there were no columns returned, run around
                    // the loop again to try the next table.
                }
                else
                    // The table list of this schema is exhausted: move on to
                    // the next schema.
                    currentSchema = null;
            }
        }
        catch (SQLException failure)
        {
            // Reinstate the original schema before passing the failure on.
            sparkConnection.database = savedSchema;
            closeStatement();
            throw failure;
        }
        // Reinstate the original schema once all schemas are done.
        sparkConnection.database = savedSchema;
        closeStatement();
        return false;
    }

    private void closeStatement()
    {
        if (null == statement)
            return;
        try
        {
            statement.close();
        }
        catch (SQLException ignored)
        {
        }
    }

    @Override
    public void open() throws SQLException
    {
        // Opening only marks the cursor closed, so next() then returns false.
        if (closed)
            return;
        closed = true;
    }
}
