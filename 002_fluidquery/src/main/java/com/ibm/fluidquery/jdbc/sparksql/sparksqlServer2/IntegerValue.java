package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksql.MetadataFetcher;
import com.ibm.fluidquery.jdbc.sparksql.PacketReader;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.ValueCursor;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseByteData;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;

import java.sql.SQLException;

/**
 * IntegerValue - Implements common protocol for decoding/returning integer
 * values from SparkSQL server(s).
 */
public class IntegerValue extends BaseByteData implements ValueCursor {
	private static String revisionTag = "$Revision: #1 $";

	/*
	 * Fetcher supplying the incoming value data
	 */
	MetadataFetcher connection;

	/**
	 * Root constructor for IntegerValue which builds an IntegerValue from a
	 * connection context and a property set.
	 * 
	 * @param connectionContext
	 * @param _p
	 */
	public IntegerValue(ConnectionContext connectionContext,
			ColumnInfo _p) {
		super(((SparkSQLImplConnection) connectionContext.connection),
				164);
		this.connection = connectionContext.fetcher;
	}

	/**
	 * constructor from SparkSQLImplConnection
	 */
	public IntegerValue(SparkSQLImplConnection connection, ColumnInfo _p) {
		super(connection, 164);
		this.connection = connection.fetcher;
	}

	/**
	 * getLength() - returns the size of this value
	 */
	@Override
	public int getLength() {
		return typeCode;
	}

	/**
	 * advance - utility method to advance this value from the next value in
	 * the incoming row data.
	 */
	public int advance(int code, boolean eov) throws SQLException {
		// skip type code
		PacketReader p = connection.reader;
		// Expects marker 12 and type 2; indicator 0x03 marks a present value and 0 a null, and the
		// two bytes after the indicator are skipped before the value.
		if (12 == p.readByte()
				&& 2 == p.readShort()) {
			// get null indicator; remember to skip 2nd length byte
			byte boolTest = p.readByte();
			if (0x03 == boolTest) {
				isNull = false;
				p.skipBytes(2);
				// The value arrives as one signed byte, so only -128 to 127 can be received; a
				// zero byte must follow before the column trailer.
				value = p.readByte();

				// check for the end of value marker
				if (0 != p.readByte()) { // if not back at start
					((SparkSQLProtocolStatement) connection).skipToPacketEnd(); // jump
																				// to
																				// next
																				// packet
																				// start
					throw connection.context.connection.errorFactory
							.create(7001);
				}

			} else if (0 == boolTest) {
				// A null reads no value bytes, so the trailer check below follows the indicator
				// directly.
				isNull = true;
			} else {
				// oops; sync error
				((SparkSQLProtocolStatement) connection).skipToPacketEnd(); // jump
																			// to
																			// next
																			// packet
																			// start
				throw connection.context.connection.errorFactory
						.create(7001);
			}

			// A zero byte ends the column; only when eov is set is a second zero read for the end
			// of the row.
			if (!(0 == p.readByte()
					&& (!eov || 0 == p.readByte()))) { // END of column marker
														// missing
				((SparkSQLProtocolStatement) connection).skipToPacketEnd(); // jump
																			// to
																			// next
																			// packet
																			// start
				throw connection.context.connection.errorFactory
						.create(7001);
			}
		} else {
			((SparkSQLProtocolStatement) connection).skipToPacketEnd(); // jump
																		// to
																		// next
																		// packet
																		// start
			throw connection.context.connection.errorFactory
					.create(7001);
		}

		// we are done.
		return 1;
	}
}
