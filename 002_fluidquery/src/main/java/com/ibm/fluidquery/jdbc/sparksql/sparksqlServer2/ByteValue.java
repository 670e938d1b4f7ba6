/*
 * Decodes one byte-valued column of a fetched result batch from the connection's packet reader and
 * exposes it row by row through the inherited value and isNull fields. advance must be called with
 * row 0 first. That call checks the column's framing bytes, reads every row's byte into data along
 * with the null bitmap, and returns the row count. Later calls only index into those arrays. On
 * any framing mismatch it skips the rest of the packet before raising the error, so the reader is
 * left at a packet boundary.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.PacketReader;
import com.ibm.fluidquery.jdbc.sparksql.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksql.MetadataFetcher;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseByteData;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;

import java.sql.SQLException;

public class ByteValue extends BaseByteData  implements com.ibm.fluidquery.jdbc.sparksql.ValueCursor
{
	private static String revision = "$Revision: #3 $";

	byte[]          data;

	byte[]          nullBitmap;

	public ByteValue(ConnectionContext context, ColumnInfo language)
	{
		super(((SparkSQLImplConnection) context.connection), 164);
		resultSet = context.fetcher;
		data = null;
	}

	MetadataFetcher resultSet;

	@Override
	public int getLength() { return typeCode; }

	/**
	 * Returns the batch row count when row is 0 and 1 otherwise. row must stay below the count
	 * read at row 0, because later rows index straight into data.
	 */
	public int advance(int row, boolean hint) throws SQLException
	{
		PacketReader buffer = resultSet.reader;

		int totalRows = 1;

		// The first row reads the whole column block
		if (0 == row)
		{
			if (12 != buffer.readByte() ||
					2 != buffer.readShort() ||
					15 != buffer.readByte() ||
					1 != buffer.readShort() ||
					3 != buffer.readByte())
			{
				((SparkSQLProtocolStatement) resultSet).skipToPacketEnd();
				throw resultSet.context.connection.errorFactory.create(7001);
			}

			totalRows = buffer.readInt();

			if (totalRows > 0)
			{
				data = new byte[totalRows];
				buffer.readBytes(data, 0, data.length);
			}
			else
				data = null;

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

		if (null != data)
		{
			// For row 10 the bit lives in byte 10 >> 3 = 1 under mask 1 << (10 & 7) = 4. A nonzero
			// byte is never NULL, whatever the bitmap holds.
			value = data[row];

			// A zero value is NULL only if its bit is set in the null bitmap
			isNull = (0 == value && row >> 3 < nullBitmap.length
					&& 0 != (nullBitmap[row >> 3] & (1 << (row & 0x07))));
		}
		else
			isNull = true;

		return totalRows;
	}
}
