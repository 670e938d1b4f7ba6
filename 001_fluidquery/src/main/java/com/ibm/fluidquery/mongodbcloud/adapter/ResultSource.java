/*
 * Result source made of indexed parts, reporting counts of parts, warnings and errors and giving a
 * cursor or schema holder per part, column definitions, parameters and values by name.
 * ResultCursor and SchemaHolder extend it, so each of them is also a source.
 */
package com.ibm.fluidquery.mongodbcloud.adapter;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnDef;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.DatabaseSchema;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.types.ValueType;

public interface ResultSource
{
    static String revision = "$Revision: #2 $";


    public int getPartCount();

    public int getWarningCount();

    public int getErrorCount();

    public ResultCursor getCursor(int index) throws SqlException;

    public SchemaHolder getMetadataAt(int index) throws SqlException;

    public ColumnDef getColumnInfo(int index);

    public DatabaseSchema getSchema();

    public Object getParameter(int index) throws SqlException;

    public Object getValueFor(String name, ValueType type) throws SqlException;

}
