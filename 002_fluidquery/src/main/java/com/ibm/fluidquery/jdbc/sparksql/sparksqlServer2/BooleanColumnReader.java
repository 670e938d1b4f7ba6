/*
 * Reads a column of booleans one batch at a time. advance with position 0 checks fixed marker
 * values, then reads a row count, one byte per row and a null bitmap; later positions only look up
 * the stored bytes. A marker mismatch skips to the end of the packet and raises error 7001.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.PacketReader;
import com.ibm.fluidquery.jdbc.sparksql.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksql.MetadataFetcher;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.ValueCursor;
import com.ibm.fluidquery.jdbc.sparksqlbase.BooleanValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;

import java.sql.SQLException;

public class BooleanColumnReader extends BooleanValue implements ValueCursor {

	private static String revision = "$Revision: #3 $";

	MetadataFetcher session;

	/**
	 * One byte per row of the current batch, or null when the count was zero or less, which makes
	 * every row NULL.
	 */
	byte[] values;

	byte[] nullBitmap;

	public BooleanColumnReader(ConnectionContext source, ColumnInfo maxLength) {
		super(((SparkSQLImplConnection) source.connection), 167);
		session = source.fetcher;
		values = null;
	}

	@Override
	public int getLength() {
		return super.length;
	}

	/**
	 * Returns the row count at position 0 and 1 otherwise. Positions must stay below that count or
	 * the array lookup throws, and unlike BinaryColumnReader nothing here wraps exceptions.
	 */
	public int advance(int nextPosition, boolean hasNext) throws SQLException {
		PacketReader buffer = session.reader;
		int rowCount = 1;
		if (0 == nextPosition) {
			if (12 == buffer.readByte() && 1 == buffer.readShort() && 15 == buffer.readByte() && 1 == buffer.readShort() && 2 == buffer.readByte()) {
				rowCount = buffer.readInt();
				if (rowCount > 0) {
					values = new byte[rowCount];
					buffer.readBytes(values, 0, values.length);
				} else {
					values = null;
				}

				if (11 == buffer.readByte() && 2 == buffer.readShort()) {
					int baselen = buffer.readInt();
					nullBitmap = new byte[0]; // no bitmap: no NULL in this batch
					if (baselen > 0) {
						nullBitmap = new byte[baselen];
						buffer.readBytes(nullBitmap, 0, nullBitmap.length);
					}
				} else {
					((SparkSQLProtocolStatement)session).skipToPacketEnd();
					throw session.context.connection.errorFactory.create(7001);
				}

				if (0 != buffer.readByte() || 0 != buffer.readByte()) {
					((SparkSQLProtocolStatement)session).skipToPacketEnd();
					throw session.context.connection.errorFactory.create(7001);
				}
			} else {
				((SparkSQLProtocolStatement)session).skipToPacketEnd();
				throw session.context.connection.errorFactory.create(7001);
			}
		}
		if (null != values) {
			// Only a byte of exactly 1 is true; 0, 2 or any other value reads as false.
			value = (1 == values[nextPosition]);
			// one bit per row in the null bitmap
			isNull = (nextPosition >> 3) < nullBitmap.length && (nullBitmap[nextPosition >> 3] & (1 << (nextPosition & 7))) != 0;
		} else {
			isNull = true;
		}
		return rowCount;
	}        	
}
