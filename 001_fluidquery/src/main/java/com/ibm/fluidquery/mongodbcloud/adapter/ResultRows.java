/*
 * Row set whose columns are described by index; callers call next and then getValue for each
 * column, and release it with close; executeProcedure returns one.
 */
package com.ibm.fluidquery.mongodbcloud.adapter;

import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

public interface ResultRows
{
    static String revision = "$Revision: #1 $";


    public int getColumnCount();

    public int getColumnType(int index);

    public int getColumnScale(int index);

    public int getColumnPrecision(int index);

    public int getColumnNullability(int index);

    public String getColumnName(int index);

    public boolean next() throws SqlException;

    public Object getValue(int index) throws SqlException;

    public void close() throws SqlException;

}
