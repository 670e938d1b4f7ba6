package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksql.MetadataFetcher;
import com.ibm.fluidquery.jdbc.sparksql.PacketReader;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.ValueCursor;
import com.ibm.fluidquery.jdbc.sparksqlbase.CharStore;
import com.ibm.fluidquery.jdbc.sparksqlbase.CharStreamValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.jdbc.sparksqlbase.ObjectValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;
import com.ibm.fluidquery.sparksqlutil.Converter;
import com.ibm.fluidquery.sparksqlutil.ErrorMessage;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * StreamedStringValue - Implements common protocol for decoding/returning
 * (presumably large) data values streamed from SparkSQL server(s).
 */
public class StreamedStringValue extends CharStreamValue implements ValueCursor {
	private static String revisionTag = "$Revision: #2 $";

	/**
	 * Initial size of the character accumulator
	 */
	private int bufferSize = 2048;

	/**
	 * Reference to converter from the connection
	 */
	Converter converter;

	/**
	 * Reference to decoder from the connection
	 */
	Converter decoder;

	/**
	 * Fetcher supplying the incoming value data
	 */
	MetadataFetcher connection;

	/**
	 * Decoder buffers, reused across advances
	 */
	char[] charBuffer;
	byte[] byteBuffer;
	/**
	 * saved exception from decode problems
	 */
	Exception error;

	/**
	 * Root constructor for StreamedStringValue which builds a
	 * StreamedStringValue from a connection context and a property set.
	 * 
	 * @param connectionContext
	 * @param _p
	 */
	public StreamedStringValue(ConnectionContext connectionContext,
			ColumnInfo _p) {
		super(((SparkSQLImplConnection) connectionContext.connection),
				160);
		converter = ((SparkSQLImplConnection) connectionContext.connection).converter;
		decoder = ((SparkSQLImplConnection) connectionContext.connection).converter;
		connection = connectionContext.fetcher;
		// NB: byteBuffer and charBuffer are reused across
		// advance() invocations.
		byteBuffer = new byte[512];
		// Both buffers match the 512 used as read and decode limits in advance(), so change them
		// together.
		charBuffer = new char[512];
	}

	/**
	 * constructor from SparkSQLImplConnection
	 */
	public StreamedStringValue(SparkSQLImplConnection connection, ColumnInfo _p) {
		super(connection,
				160);
		this.connection = connection.fetcher;
		this.decoder = connection.converter;
		byteBuffer = new byte[512];
		charBuffer = new char[512];
	}

	/**
	 * Copy constructor for StreamedStringValue.
	 * 
	 * @param other
	 */
	public StreamedStringValue(StreamedStringValue other) {
		super(other.owner, other.typeCode);
		converter = other.converter;
		decoder = other.decoder;
		connection = other.connection;
		decoder = other.decoder;
		try {
			// A failed copy is swallowed, so the copy may hold only part of the source state.
			copyFrom(other);
		} catch (Exception x) {
			/*
			 * Nothing can be done about a failed copy, so we swallow this
			 * exception.
			 */
		}
	}

	/**
	 * copy(...) - creates <code>ColumnValue</code>-derived copy of *this*.
	 */
	@Override
	public ColumnValue copy() throws SQLException {
		return new StreamedStringValue(this);
	}

	/**
	 * getLength() - returns the size of this value
	 */
	@Override
	public int getLength() {
		return typeCode;
	}

	/**
	 * advance - utility method to advance the <code>ColumnValue</code> object
	 * from the next value in the incoming row data.
	 */
	public int advance(int code, boolean eov) throws SQLException {
		// skip type code
		PacketReader p = connection.reader;
		// Cleared first so a decode failure from the previous row is not reported against this
		// one; getString throws whatever is left here.
		error = null;
		if (12 == p.readByte()
				&& 7 == p.readShort()) {
			// get null indicator; remember to skip 2nd length byte
			byte boolTest = p.readByte();
			// 0x0B marks a present value and 0 a null; anything else means the reader is out of
			// step, so the rest of the packet is skipped before error 7001.
			if (0x0B == boolTest) {
				isNull = false;
				p.skipBytes(2);

				// get the length of the streamed value
				int len = p.readInt();
				try {
					// decoding problems are saved and reported by getString()

					resetValue();
					// The accumulator is created once, at bufferSize, and cleared for each later
					// value.
					if (null == chars) { // first value on this object
						chars = new CharStore(bufferSize,
								owner.getErrorFactory());
					} else {
						chars.clear();
					}
				
					
					loaded = true;
					
					InputStream is = connection.openResultStream(len);
					
					int b = 0;
					// Reset so decoder state from a previous value does not carry into this one.
					decoder.reset();
					int valueLen = 0;
					while (-1 != (b = is.read(byteBuffer, 0, 512))) {
						try {
							int charsDecoded = decoder.decode(
									byteBuffer, 0, b, charBuffer, 0, 512, false);
							valueLen += charsDecoded;
							chars.append(
									charBuffer, 0, charsDecoded);
						} catch (ErrorMessage x) {
							// A failed chunk is recorded and reading continues, so the stream is
							// still drained to its end and the reader stays aligned; only the last
							// error is kept.
							error = x;
						}
					}
					try { // flush the decoder
						// An empty final call with the end flag set lets the decoder finish any
						// partial sequence left by the last chunk.
						decoder.decode(byteBuffer, 0, 0, charBuffer, 0, 512,
								true);
					} catch (ErrorMessage x) {
						error = x;
					}

				} catch (IOException x2) {
					// An I/O failure stops reading but still falls through to the trailer byte
					// check below.
					error = x2;
				}
				if (0 != p.readByte()) { // if not back at start
					((SparkSQLProtocolStatement) connection)
							.skipToPacketEnd(); // jump to next packet start
					throw connection.context.connection.errorFactory
							.create(7001);
				}
			} else if (0 == boolTest) {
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

			// A zero byte ends the column; a second zero is read, for the end of the row, only
			// when eov is set.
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
			throw connection.context.connection.errorFactory.create(7001);
		}

		return 1;
	}

	/**
	 * @see ColumnValue#getString(int, ErrorFactory)
	 */
	@Override
	public String getString(int columnIndex, ErrorFactory errorFactory) throws SQLException {
		// signal any decoding problem saved by advance()
		if (error != null) {
			throw owner.getErrorFactory().wrap(error);
		}

		return super.getString(columnIndex, errorFactory);
	}

	/**
	 * @see ColumnValue#getDate(int, ErrorFactory)
	 */
	@Override
	public java.sql.Date getDate(int columnIndex, ErrorFactory errorFactory)
			throws SQLException {
		if (isNull)
			return null;
		try {
			String s = getString(-1, errorFactory);
			s = s.trim(); // ignore surrounding spaces
			// Only the leading ten characters are parsed, in yyyy-mm-dd form; a shorter value
			// fails the substring and becomes 6024, while SQLExceptions, including a saved decode
			// error, pass through unchanged.
			return java.sql.Date.valueOf(s.substring(0, 10));
		} catch (Exception x) {
			if (x instanceof SQLException)
				throw (SQLException) x;
			else
				throw errorFactory.create(6024);
		}
	}

	/**
	 * @see ColumnValue#getObjectValue(int, ErrorFactory)
	 */
	@Override
	public ObjectValue getObjectValue(int columnIndex, ErrorFactory errorFactory)
			throws SQLException {
		if (isNull)
			return null;
		try {
			return ObjectValue.create(getString(-1, errorFactory).trim(), owner);
		} catch (Exception x) {
			if (x instanceof SQLException)
				throw (SQLException) x;
			else
				throw errorFactory.create(6024);
		}
	}
}
