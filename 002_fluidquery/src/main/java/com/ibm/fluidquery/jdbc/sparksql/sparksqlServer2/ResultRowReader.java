/*
 * Reads one boolean per call from a small struct in the packet, with no batching. Each advance
 * checks a marker, reads the value field or its absence, then the closing zero bytes. A mismatch
 * skips to the end of the packet and raises error 7001.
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

public class ResultRowReader extends BooleanValue implements ValueCursor {

	private static String revision = "$Revision: #1 $";

	MetadataFetcher session;

	public ResultRowReader(ConnectionContext source, ColumnInfo maxLength) {
		super(((SparkSQLImplConnection) source.connection), 167);
		session = source.fetcher;
	}

	public ResultRowReader(SparkSQLImplConnection source, ColumnInfo maxLength) {
		super(source, 167);
		session = source.fetcher;
	}

	@Override
	public int getLength() {
		return super.length;
	}

	/**
	 * nextPosition is not read, and the result is always 1, so each call consumes exactly one
	 * struct.
	 */
	public int advance(int nextPosition, boolean hasNext) throws SQLException {
		PacketReader buffer = session.reader;
		int rowIndex = 1;		
		if (12 == buffer.readByte() && 1 == buffer.readShort()) {
			// type of the next field: 2 carries the boolean value, 0 ends the struct without one
			byte bitField = buffer.readByte();
			if (2 == bitField) {
			isNull = false;
			// Two bytes between the type byte and the value byte are passed over unread.
			buffer.skipBytes(2);
			value = (1 == buffer.readByte());
			if (0 != buffer.readByte()) {
				((SparkSQLProtocolStatement)session).skipToPacketEnd();
				throw session.context.connection.errorFactory.create(7001);
			}
			} else if (0 == bitField) {
				isNull = true;
			} else {
				((SparkSQLProtocolStatement)session).skipToPacketEnd();
				throw session.context.connection.errorFactory.create(7001);
			}
			// Evaluated left to right: the first zero byte is always read, the second only when
			// hasNext is true. With hasNext false, one byte is consumed here.
			if (0 != buffer.readByte() || hasNext && 0 != buffer.readByte()) {
				((SparkSQLProtocolStatement)session).skipToPacketEnd();
				throw session.context.connection.errorFactory.create(7001);
			}
		} else {
			((SparkSQLProtocolStatement)session).skipToPacketEnd();
			throw session.context.connection.errorFactory.create(7001);
		}
		return rowIndex;
	}
}
