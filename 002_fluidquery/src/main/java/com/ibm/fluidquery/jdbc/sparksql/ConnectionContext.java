/*
 * Holds what one statement runs with: the socket and maxRows copied from its connection when it is
 * built, then the result's columns and the row set that bindColumns builds from them.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksql.network.SocketConnection;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseConnectionContext;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnList;
import com.ibm.fluidquery.jdbc.sparksqlbase.RowSet;

/**
 * What a statement runs in: the connection's socket and fetcher, the columns and row set of its
 * result, and resultState (2 while a result set is pending).
 */
public class ConnectionContext extends BaseConnectionContext
{
	public MetadataFetcher fetcher;
	public SocketConnection socket;
	public ColumnList columnList;
	public RowSet rowSet;
	public int resultState;
	public boolean flushRequired;
	/** The context the cursors of this statement report to. */
	public BaseConnectionContext owner = this;
	/** Statements still using the fetcher; it is closed with the last cursor when 0. */
	public int usageCount;

	public ConnectionContext( SparkSQLImplConnection connection )
	{
		this.connection = connection;
		this.socket = connection.socketConnection;
		this.maxRows = connection.maxRows;
	}

	/** The row set of the current columns: each column's value is its reader. */
	public void bindColumns()
	{
		// Columns are numbered from 1, and count(0) gives how many there are. Each Row wraps its
		// column's reader with the display size, so columnList must be set before this runs.
		rowSet = new RowSet();
		for (int i = 1, n = columnList.count( 0 ); i <= n; i++)
		{
			ColumnType column = (ColumnType) columnList.get( i );
			rowSet.add( new Row( column.reader ), column.displaySize );
		}
	}
}
