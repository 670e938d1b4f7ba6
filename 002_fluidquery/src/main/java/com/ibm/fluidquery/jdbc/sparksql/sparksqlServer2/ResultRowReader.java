package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.BaseBuffer;
import com.ibm.fluidquery.jdbc.sparksql.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksql.MetadataFetcher;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.ValueCursor;
import com.ibm.fluidquery.jdbc.sparksqlbase.BooleanValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;
import com.ibm.fluidquery.jdbc.sparksqlbase.ConnectionHolder;

import java.sql.SQLException;

public class ResultRowReader extends BooleanValue implements ValueCursor {

	private static String revision = "$Revision: #1 $";

	MetadataFetcher session;

	public ResultRowReader(ConnectionContext source, ColumnInfo maxLength) {
		super(((SparkSQLImplConnection)((ConnectionHolder)source).connection).baseConnection, 167);
		session = source.metadataFetcher;
	}

	public ResultRowReader(SparkSQLImplConnection source, ColumnInfo maxLength) {
		super(source.baseConnection, 167);
		session = source.metadataFetcher;
	}

	@Override
	public int getLength() {
		return super.length;
	}

	public int advance(int nextPosition, boolean hasNext) throws SQLException {
		BaseBuffer buffer = session.inputBuffer;
		int rowIndex = 1;		
		if (12 == buffer.readByte() && 1 == buffer.readShort()) {
			// type of the next field: 2 carries the boolean value, 0 ends the struct without one
			byte bitField = buffer.readByte();
			if (2 == bitField) {
			isNull = false;
			buffer.skip(2);
			value = (1 == buffer.readByte());
			if (0 != buffer.readByte()) {
				((SparkSQLProtocolStatement)session).skipToPacketEnd();
				throw session.context.connection.exceptionFactory.createException(7001);
			}
			} else if (0 == bitField) {
				isNull = true;
			} else {
				((SparkSQLProtocolStatement)session).skipToPacketEnd();
				throw session.context.connection.exceptionFactory.createException(7001);
			}
			if (0 != buffer.readByte() || hasNext && 0 != buffer.readByte()) {
				((SparkSQLProtocolStatement)session).skipToPacketEnd();
				throw session.context.connection.exceptionFactory.createException(7001);
			}
		} else {
			((SparkSQLProtocolStatement)session).skipToPacketEnd();
			throw session.context.connection.exceptionFactory.createException(7001);
		}
		return rowIndex;
	}
}
