/*
 * Holds a binary column value and renders it as lowercase hex, two digits per byte, so text
 * readers of the column see the bytes spelled out.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import com.ibm.fluidquery.sparksqlutil.ByteChunk;

import java.sql.SQLException;

/** A binary value held in a ByteChunk; as text it is written in hex. */
public abstract class BinaryValue extends ColumnValue
{
	public ByteChunk data;

	protected BinaryValue( SparkSQLBaseConnection owner, int typeCode )
	{
		super( owner, typeCode );
	}

	@Override
	public String getString( int maxLength, ErrorFactory errors ) throws SQLException
	{
		byte[] b = readBytes( Integer.MAX_VALUE, null, errors );
		if (null == b)
			return null;
		StringBuilder s = new StringBuilder( b.length * 2 );
		for (byte x : b)
			s.append( Character.forDigit( (x >> 4) & 15, 16 ) ).append( Character.forDigit( x & 15, 16 ) );
		return s.toString();
	}
}
