/*
 * Holds a timestamp column whose rows arrive as text bytes in the form yyyy-MM-dd HH:mm:ss with an
 * optional fraction, and converts them when asked. advance(0) checks the framing and reads every
 * row, rejecting any longer than 29 bytes, then reads the null bitmap. Later advance calls only
 * point bytes and byteLength at their row. parseFields reads fixed character positions into the
 * int fields. getTimestamp, getDate and getTime feed those fields to a Calendar or to java.sql
 * constructors, while getString and getDecimal work from a text form padded to a nine-digit
 * fraction.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.PacketReader;
import com.ibm.fluidquery.jdbc.sparksql.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksql.MetadataFetcher;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseTimestampData;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;
import com.ibm.fluidquery.jdbc.sparksqlbase.DecimalValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;

import java.sql.SQLException;

public class TimestampValue extends BaseTimestampData  implements com.ibm.fluidquery.jdbc.sparksql.ValueCursor
{

	private static String revision = "$Revision: #3 $";

	byte[][]        chunks;

	byte[]          nullBitmap;

	/**
	 * Filled by parseFields from the current row. Every getter that uses these fields calls
	 * parseFields first, so none of them sees the previous row's values.
	 */
	int year, month, day, hour, minute, second, nanos;

	/**
	 * Buffer of 29 characters for getString, created on first use and reused for every later call.
	 */
	char            textBuffer[];

	public TimestampValue(ConnectionContext context, ColumnInfo language)
	{
		super(((SparkSQLImplConnection) context.connection),
				168, 30);
		resultSet = context.fetcher;
	}

	MetadataFetcher resultSet;

	public TimestampValue(TimestampValue x)
	{
		super(x.owner, x.typeCode, 30);
		resultSet = x.resultSet;

		try
		{
			copyFrom(x);
		}
		catch (Exception dummy) {}
	}

	@Override
	public ColumnValue copy() throws SQLException
	{
		return new TimestampValue(this);
	}

	@Override
	public int getLength() { return typeCode; }

	/**
	 * Row 0 must be called first and returns the row count; later rows return 1.
	 */
	public int advance(int row, boolean hint) throws SQLException
	{
		PacketReader buffer = resultSet.reader;

		int totalRows = 1;

		// The first row reads the whole column block
		if (0 == row)
		{
			if (12 != buffer.readByte() ||
					7 != buffer.readShort() ||
					15 != buffer.readByte() ||
					1 != buffer.readShort() ||
					11 != buffer.readByte())
			{
				((SparkSQLProtocolStatement) resultSet).skipToPacketEnd();
				throw resultSet.context.connection.errorFactory.create(7001);
			}

			totalRows = buffer.readInt();

			if (totalRows > 0)
			{
				chunks = new byte[totalRows][];

				for (int index = 0; index < totalRows; index++)
				{
					int fieldLen = buffer.readInt();

					// A row longer than 29 bytes, the width of date, time, dot and nine fraction
					// digits, aborts the block after skipping to the packet end.
					if (fieldLen > 30 - 1)
					{
						chunks = null;
						((SparkSQLProtocolStatement) resultSet).skipToPacketEnd();
						throw resultSet.context.connection.errorFactory.create(7001);
					}

					if (fieldLen > 0)
					{
						chunks[index] = new byte[fieldLen];

						buffer.readBytes(chunks[index], 0, chunks[index].length);
					}
					else
						chunks[index] = null;
				}
			}
			else
				chunks = null;

			if (11 != buffer.readByte() ||
					2 != buffer.readShort())
			{
				((SparkSQLProtocolStatement) resultSet).skipToPacketEnd();
				throw resultSet.context.connection.errorFactory.create(7001);
			}

			int len = buffer.readInt();// field length
			nullBitmap = new byte[0]; // no bitmap: no NULL in this batch
			if (len > 0)
			{
				nullBitmap = new byte[len];
				buffer.readBytes(nullBitmap, 0, nullBitmap.length);
			}

			if (0 != buffer.readByte() ||
					0 != buffer.readByte())
			{
				((SparkSQLProtocolStatement) resultSet).skipToPacketEnd();
				throw resultSet.context.connection.errorFactory.create(7001);
			}
		}

		if (null != chunks)
		{
			if (chunks[row] != null) {
				// For a null row, only byteLength is set to 0; bytes still points at the last
				// non-null row's array.
				byteLength = chunks[row].length;
				bytes = chunks[row];
			}
			else byteLength = 0;
			// A missing value is NULL only if its bit is set in the null bitmap
			isNull = (null == chunks[row]
					&& (row >> 3 < nullBitmap.length
							&& 0 != (nullBitmap[row >> 3] & (1 << (row & 0x07)))));
		}
		else isNull = true;

		return totalRows;
	}

	/**
	 * Copies the row's bytes as chars, pads up to 29 characters with '0', then forces a '.' at
	 * index 19. A 19-byte value therefore gains the fraction .000000000, and a value ending in .12
	 * becomes .120000000.
	 */
	@Override
	public String getString(int scale, ErrorFactory errorHandler)	throws SQLException
	{
		if (isNull) return null;

		if (null == textBuffer)
			textBuffer = new char[30 - 1];

		int endPos = Math.min(byteLength, textBuffer.length);

		for (int i = 0; i < endPos; ++i)
			textBuffer[i] = (char)bytes[i];

		// Pad the fraction with zeros to nine digits
		for (int i = endPos; i < textBuffer.length; ++i)
			textBuffer[i] = '0';

		textBuffer[19] = '.';

		return new String(textBuffer, 0, textBuffer.length);
	}

	@Override
	public DecimalValue getDecimal(int scale, ErrorFactory errorHandler) throws SQLException
	{
		if (isNull)
			return null;

		String TS = getString(30, errorHandler);

		// A scale of -9999 selects parseDefault on the trimmed text; any other scale uses parse
		// with the owning connection.
		if(scale!=-9999)
		return DecimalValue.parse(TS,owner);

		else return DecimalValue.parseDefault(TS.trim());
	}

	// Parses "yyyy-MM-dd HH:mm:ss[.fffffffff]" from the raw bytes
	final void parseFields()
	{
		// Reads digits at fixed offsets: year 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15
		// and second 17-18. The row must therefore hold at least 19 bytes in that layout.
		int length = byteLength;

		year = 1000 * (bytes[0] - '0') + 100 * (bytes[1] - '0')
		+ 10 * (bytes[2] - '0') + (bytes[3] - '0');

		month = 10 * (bytes[5] - '0') + (bytes[6] - '0');

		day = 10 * (bytes[8] - '0') + (bytes[9] - '0');

		hour = 10 * (bytes[11] - '0') + (bytes[12] - '0');

		minute = 10 * (bytes[14] - '0') + (bytes[15] - '0');

		second = 10 * (bytes[17] - '0') + (bytes[18] - '0');

		nanos = 0;

		int pos = 19;

		if (pos < length)
		{
			// skip the '.'
			pos++;

			// Every byte after the dot counts as a fraction digit. With .5, digits is 1 and
			// fraction is 5, and the loop below multiplies by ten eight times to reach 500000000
			// nanoseconds.
			int digits = length - pos;
			int fraction = 0;

			for (int n = 1; n <= digits; n++)
				fraction = fraction * 10 + (bytes[pos++] - '0');

			nanos = fraction;

			// scale the fraction up to nanoseconds
			for (int n = 9; n > digits; n--)
				nanos *= 10;
		}
	}

	@Override
	public java.sql.Timestamp getTimestamp(java.util.Calendar cal,
			ErrorFactory errorHandler)
	throws SQLException
	{
		if (isNull)
			return null;

		parseFields();

		// Clearing first drops any fields already set in the caller's Calendar before set fills
		// the rest. Calendar months are zero-based, hence month - 1.
		cal.clear();
		cal.set(year, month - 1, day, hour, minute, second);

		java.sql.Timestamp ts = new java.sql.Timestamp(cal.getTimeInMillis());
		// The Calendar supplies whole seconds; setNanos replaces the sub-second part with the
		// parsed fraction.
		ts.setNanos(nanos);

		return ts;
	}

	@Override
	public java.sql.Date getDate(int scale, ErrorFactory errorHandler)
	throws SQLException
	{
		if (isNull)
			return null;

		parseFields();

		// Uses the java.sql.Date(int, int, int) constructor, which takes years since 1900 and a
		// zero-based month, in the default time zone.
		return new java.sql.Date(year - 1900, month - 1, day);
	}

	@Override
	public java.sql.Date getDate(int columnIndex, java.util.Calendar cal,
			ErrorFactory errorHandler)
	throws SQLException
	{
		if (isNull)
			return null;

		parseFields();

		cal.clear();
		cal.set(year, month - 1, day, hour, minute, second);

		return new java.sql.Date(cal.getTimeInMillis());
	}

	@Override
	public java.sql.Time getTime(int scale, ErrorFactory errorHandler)
	throws SQLException
	{
		if (isNull)
			return null;

		parseFields();

		// java.sql.Time keeps only hour, minute and second, so the fraction parsed into nanos is
		// not carried over.
		return new java.sql.Time(hour, minute, second);
	}

	@Override
	public java.sql.Time getTime(int columnIndex, java.util.Calendar cal,
			ErrorFactory errorHandler)
	throws SQLException
	{
		if (isNull)
			return null;

		parseFields();

		cal.clear();
		// Fixes the date part at the epoch day, so the Time carries only the time of day in the
		// calendar's zone.
		cal.set(1970, 0, 1, hour, minute, second);

		return new java.sql.Time(cal.getTimeInMillis());
	}
}
