/*
 * Runs one SQL text through the connection. When rows come back, it copies the cursor's column
 * descriptions and wraps the cursor in a SparkSQLResultCursor, which it keeps until the next
 * execute or close.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.base.BaseColumnInfo;
import com.ibm.fluidquery.jdbc.base.BaseImplStatement;
import com.ibm.fluidquery.jdbc.base.ResultCursor;

import java.sql.SQLException;

/**
 * One statement on the connection: it runs its SQL and hands out the cursor of its rows. The
 * server reports no row counts.
 */
public class SparkSQLImplStatement extends BaseImplStatement
{
	final SparkSQLImplConnection connection;
	SparkSQLResultCursor result;

	SparkSQLImplStatement( SparkSQLImplConnection connection )
	{
		this.connection = connection;
	}

	@Override
	public boolean execute( String sql ) throws SQLException
	{
		// Cleared first, so a statement without rows, or a failed one, leaves getResultCursor
		// returning null.
		result = null;
		RowCursor cursor = connection.execute( sql );
		if (null == cursor)
			return false;
		// With no fetch size set (0), the cursor keeps its own.
		if (0 < fetchSize)
			cursor.computeFetchSize( fetchSize );
		BaseColumnInfo[] columns = new BaseColumnInfo[ cursor.columns.count( 0 ) ];
		// The cursor numbers columns from 1, while the array counts from 0.
		for (int i = 0; i < columns.length; i++)
			columns[ i ] = cursor.columns.get( i + 1 );
		// The width is the full column count, so no column reads as NULL by position.
		result = new SparkSQLResultCursor( connection, cursor, columns, columns.length );
		return true;
	}

	@Override
	public ResultCursor getResultCursor()
	{
		return result;
	}

	@Override
	public long getUpdateCount()
	{
		// Always -1, even after a statement that changed rows.
		return -1;
	}

	@Override
	public void close() throws SQLException
	{
		if (null != result)
			result.close();
	}
}
