package com.ibm.fluidquery.jdbc.sparksqlbase;

/**
 * What a connection holds whatever its server: its settings and the factory of its errors.
 */
public abstract class SparkSQLBaseConnection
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
		return new StringValue();
	}

	/** An int value for a cursor to set. */
	public ColumnValue createValue()
	{
		return new IntValue( null );
	}
}
