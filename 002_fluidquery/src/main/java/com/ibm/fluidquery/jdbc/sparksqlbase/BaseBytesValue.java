/*
 * Keeps the raw bytes of a value. getString decodes only the first length bytes with the
 * connection's converter and turns a decoding ErrorMessage into an SQLException.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import com.ibm.fluidquery.sparksqlutil.Converter;
import com.ibm.fluidquery.sparksqlutil.ErrorMessage;

import java.sql.SQLException;

/** A value held as the bytes the server sent, decoded as text by the connection's converter. */
public abstract class BaseBytesValue extends ColumnValue
{
	public byte[] bytes;
	protected Converter converter;

	protected BaseBytesValue( Converter converter, int typeCode, int maxLength )
	{
		// No owner connection is kept; decoding needs only the converter.
		super( null, typeCode );
		this.converter = converter;
		// A negative maxLength gives an empty buffer.
		bytes = new byte[ Math.max( 0, maxLength ) ];
	}

	@Override
	public String getString( int maxLength, ErrorFactory errors ) throws SQLException
	{
		if (isNull)
			return null;
		try
		{
			// Only the first length bytes count; any beyond them are left from earlier rows.
			return converter.decode( bytes, 0, length );
		}
		catch (ErrorMessage e)
		{
			// Decoding failures reach the caller as SQLException.
			throw errors.create( e );
		}
	}
}
