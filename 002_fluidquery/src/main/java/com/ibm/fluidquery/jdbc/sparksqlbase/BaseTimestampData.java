/*
 * Holds a timestamp as the raw bytes read from the server and turns them into a String one byte
 * per char. copyFrom gives the copy its own array, so later reads into the source leave the copy
 * intact.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.SQLException;

/** A timestamp held as the text bytes the server sent ("yyyy-mm-dd hh:mm:ss[.f...]"). */
public abstract class BaseTimestampData extends ColumnValue
{
	/**
	 * Sized to maxLength at construction; only the first byteLength bytes are the value.
	 */
	public byte[] bytes;
	public int byteLength;

	protected BaseTimestampData( SparkSQLBaseConnection owner, int typeCode, int maxLength )
	{
		super( owner, typeCode );
		bytes = new byte[ maxLength ];
	}

	@Override
	public String getString( int maxLength, ErrorFactory errors ) throws SQLException
	{
		if (isNull)
			return null;
		char[] c = new char[ byteLength ];
		for (int i = 0; i < byteLength; i++)
			c[ i ] = (char) bytes[ i ];
		return new String( c );
	}

	@Override
	public void copyFrom( ColumnValue other ) throws SQLException
	{
		super.copyFrom( other );
		BaseTimestampData from = (BaseTimestampData) other;
		bytes = from.bytes.clone();
		byteLength = from.byteLength;
	}
}
