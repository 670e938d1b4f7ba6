/*
 * Holds one column value as raw bytes that a row source overwrites as the cursor moves. advance
 * reads or skips through the shared BufferHolder, adopts the holder's array and length, and sets
 * isNull when a four-byte value matches a null literal chosen by type code. getString turns the
 * bytes into a String through a reused char buffer, and wholeNumber parses that String into a
 * truncated long.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksql.network.ProtocolConstants;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseBytesValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.sparksqlutil.Converter;

import java.sql.SQLException;

public abstract class ByteStringColumn
		extends BaseBytesValue
		implements ValueCursor
{
	private static String footprint = "$Revision: #1 $";

	public static int DEFAULT_SIZE = 16;

	protected Converter source;
	protected char[] chars;

	protected BufferHolder buffer = new BufferHolder();
	protected MetadataFetcher rowSource;

	/**
	 * The holder starts on the base class's array and length so the first read fills the same
	 * buffer; the fetcher comes from the context.
	 */
	public ByteStringColumn( ConnectionContext context, int type,
			int maxLength )
	{
		super( ((SparkSQLImplConnection) context.connection).converter, type, maxLength );
		this.buffer.data = super.bytes;
		this.buffer.length = super.length;
		rowSource = context.fetcher;
	}

	/**
	 * As above, but the converter and fetcher come straight from the connection.
	 */
	public ByteStringColumn( SparkSQLImplConnection connection, int type,
			int maxLength )
	{
		super( connection.converter, type,
				maxLength );
		this.buffer.data = super.bytes;
		this.buffer.length = super.length;
		rowSource = connection.fetcher;
	}

	@Override
	public int getLength()
	{
		return super.length;
	}

	/**
	 * The value's text as a whole number, its fraction cut off, so every digit of a long is kept.
	 * A number outside the range of a long is error 6104 (22007).
	 */
	protected final long wholeNumber( ErrorFactory errors ) throws SQLException
	{
		// " -12.9 " trims to -12.9 and RoundingMode.DOWN cuts it toward zero to -12; non-numeric
		// text makes BigDecimal throw NumberFormatException.
		java.math.BigDecimal value = new java.math.BigDecimal( getString( Integer.MAX_VALUE, errors ).trim() )
				.setScale( 0, java.math.RoundingMode.DOWN );
		if (value.compareTo( java.math.BigDecimal.valueOf( Long.MIN_VALUE ) ) < 0
				|| value.compareTo( java.math.BigDecimal.valueOf( Long.MAX_VALUE ) ) > 0)
		{
			throw errors.create( 6104, "22007" );
		}
		return value.longValue();
	}

	/**
	 * Compares lengths first, then bytes from last to first; an empty array matches only a
	 * zero-length value.
	 */
	protected boolean matchesBytes( byte[] bytesToMatch )
	{
		int count = bytesToMatch.length;
		if (count == super.length)
		{
			byte[] buffer = super.bytes;

			count--;
			while (count >= 0)
			{
				if (bytesToMatch[count] != buffer[count])
				{
					return false;
				}
				count--;
			}
			return true;
		}
		return false;
	}

	@Override
	public String getString( int index, ErrorFactory errorFactory ) throws SQLException
	{
		if (this.isNull)
		{
			return null;
		}
		char[] result = chars;
		byte[] source = super.bytes;

		if (result == null)
		{
			result = chars = new char[ source.length ];
		}
		else
		{
			if (result.length < source.length)
			{
				result = chars = new char[ source.length + 16 ];
			}
		}
		int length = super.length;

		// each byte is widened to a char
		for (int i = 0; i < length; i++)
		{
			result[ i ] = (char) source[ i ];
		}
		return new String( result, 0, length );
	}

	public int advance( int target, boolean force ) throws SQLException
	{
		BufferHolder h = buffer;

		int distance = 0;
		if (force)
		{
			rowSource.skipTo( h, target );
		}
		else
		{
			// With target 5, a readTo result of 4 gives distance 0 and a result of 2 gives
			// distance 2.
			distance = target - (1 + rowSource.readTo( h, target ));
		}
		// Whatever array and length the read left in the holder become the current value before
		// the null test reads them.
		super.bytes = h.data;
		super.length = h.length;
		// a four-byte value may be the null literal
		if (4 == super.length)
		{
			if (159 == this.typeCode)
			{
				this.isNull = this.matchesBytes( ProtocolConstants.nullLiteral );
			}
			else
			{
				this.isNull = this.matchesBytes( ProtocolConstants.upperNullLiteral );
			}
		}
		else
		{
			this.isNull = false;
		}
		return distance;
	}

}
