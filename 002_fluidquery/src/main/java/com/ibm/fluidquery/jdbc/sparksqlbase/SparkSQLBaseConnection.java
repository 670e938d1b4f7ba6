/*
 * Holds the per-connection settings and the shared ErrorFactory that values and statements use,
 * and hands out fresh NULL text and int values for cursors to fill.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import com.ibm.fluidquery.jdbc.base.BaseImplConnection;

/**
 * What a connection holds whatever its server: its settings and the factory of its errors. It is
 * the impl connection that the shared JDBC connection runs on.
 */
public abstract class SparkSQLBaseConnection extends BaseImplConnection
{
	public ConnectionProperties credentials;
	public ErrorFactory errorFactory = new ErrorFactory();

	public ErrorFactory getErrorFactory()
	{
		return errorFactory;
	}

	/** A text value for a cursor to set. */
	public ColumnValue createBuffer()
	{
		// Each call returns a new value with no owner, so cursors do not share state.
		return new StringValue();
	}

	/** An int value for a cursor to set. */
	public ColumnValue createValue()
	{
		return new IntValue( null );
	}
}
