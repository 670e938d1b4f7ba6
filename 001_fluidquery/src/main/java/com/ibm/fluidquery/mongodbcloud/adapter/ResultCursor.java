/*
 * Row cursor that is also a ResultSource, moved forward by next, queried for its row count and
 * closed state, and released by close.
 */
package com.ibm.fluidquery.mongodbcloud.adapter;

import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

public interface ResultCursor
extends ResultSource
{
    static String revision = "$Revision: #1 $";


    public boolean next() throws SqlException;

    public void close() throws SqlException;

    public boolean isClosed() throws SqlException;

    public long getRowCount() throws SqlException;
}
