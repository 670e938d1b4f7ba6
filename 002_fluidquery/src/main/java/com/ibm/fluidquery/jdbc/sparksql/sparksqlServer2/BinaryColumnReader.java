/*
 * Reads a column of binary values one batch at a time from the connection's packet reader and
 * exposes the current row as a BinaryValue. advance with row 0 checks a fixed run of marker
 * values, then reads a row count, one length-prefixed value per row and a null bitmap, and stores
 * them. Later rows only select from what was stored. A marker mismatch skips to the end of the
 * packet and raises error 7001.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.PacketReader;
import com.ibm.fluidquery.jdbc.sparksql.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksql.MetadataFetcher;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.ValueCursor;
import com.ibm.fluidquery.jdbc.sparksqlbase.BinaryValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.sparksqlutil.ByteChunk;
import com.ibm.fluidquery.sparksqlutil.Converter;

import java.sql.SQLException;
import java.util.HashMap;

public class BinaryColumnReader extends BinaryValue implements ValueCursor {

	private static String revision = "$Revision: #4 $";
	
	/**
	 * Its reader supplies the bytes, and it is cast to SparkSQLProtocolStatement to skip a bad
	 * packet.
	 */
	MetadataFetcher session;

	/**
	 * One array per row of the current batch, null for zero-length rows and for rows held in
	 * overflowBuffers.
	 */
	byte[][] columnValues;

	byte[] nullBitmap;

	/**
	 * Maps a row number to its chunked value when the array allocation for that row failed; it is
	 * emptied at each batch start.
	 */
	HashMap<Integer, ByteChunk> overflowBuffers = null;

	/**
	 * A reused wrapper that advance points at the current row's array and hands over as data, so
	 * each advance replaces what the previous row exposed.
	 */
	ByteChunk buffer = null;

	public BinaryColumnReader(SparkSQLImplConnection source, ColumnInfo maxLength) {
		super(source, 169);
		session = source.fetcher;
		buffer = new ByteChunk(1, 1);
	}

	public BinaryColumnReader(ConnectionContext source, ColumnInfo maxLength) {
		this(((SparkSQLImplConnection)source.connection), maxLength);
	}

	public BinaryColumnReader(BinaryColumnReader other) {
		this(((SparkSQLImplConnection)((ColumnValue)other).owner), null);
		try {
			copyFrom(other);
		} catch (Exception e) { }
	}

	@Override
	public ColumnValue copy() throws SQLException {
		return new BinaryColumnReader(this);
	}

	@Override
	public int getLength() {
		return length;
	}

	@Override
	public byte[] readBytes(int maxLength, Converter reader, ErrorFactory errorFactory) throws SQLException {
		if(isNull)
			return null;
		int baselen = (int)data.length();
		if (baselen > maxLength)
			baselen = maxLength;
		byte[] bytes = new byte[baselen];
		try {
			data.getBytes(0L, bytes, 0, baselen);
		} catch (Exception e) {
			throw owner.getErrorFactory().wrap(e);
		}
		return bytes;
	}

	/**
	 * Row 0 must come first for each batch; the result is then the batch row count, and 1 for
	 * later rows. A row at or past that count makes the array lookup throw. That exception and the
	 * 7001 errors raised inside all reach the catch and pass through wrap.
	 */
	public int advance(int rowIndex, boolean hasNext) throws SQLException {
		// Here buffer is the packet reader; the ByteChunk field is reached as this.buffer.
		PacketReader buffer = session.reader;
		int rowCount = 1;
		try {
			if (0 == rowIndex) {
				if (12 == buffer.readByte() && 8 == buffer.readShort() && 15 == buffer.readByte() && 1 == buffer.readShort() && 11 == buffer.readByte()) {
					rowCount = buffer.readInt();
					if (null != overflowBuffers)
						overflowBuffers.clear();
					if (rowCount > 0) {
						columnValues = new byte[rowCount][];
						for (int i = 0;i < rowCount;i++) {
							int baselen = buffer.readInt();
							if (baselen > 0) {
								try {
									columnValues[i] = new byte[baselen];
								} catch (OutOfMemoryError e) {
									// value too large for one array: collect it chunk by chunk instead
									columnValues[i] = null;
									ByteChunk overflowBuffer;
									if (null == overflowBuffers) {
										overflowBuffers = new HashMap<Integer, ByteChunk>();
										overflowBuffer = null;
									} else {
										overflowBuffer = overflowBuffers.get(i);
									}
									if (null == overflowBuffer) {
										overflowBuffer = new ByteChunk();
										overflowBuffers.put(i, overflowBuffer);
									} else {
										overflowBuffer.reset(2);
									}
									// Copies what the reader holds, then asks for at most one
									// reader array's worth more. A 100-byte value with 30 bytes
									// held and a 64-byte array copies 30, calls
									// ensureAvailable(64), and repeats until nothing is left.
									while(true) {
										int baseavail = buffer.limit - buffer.position;
										int copylen = baselen > baseavail? baseavail: baselen;
										overflowBuffer.append(buffer.buffer, buffer.position, copylen);
										buffer.position += copylen;
										baselen -= copylen;
										if (0 == baselen)
											break;
										baseavail = baselen > buffer.buffer.length? buffer.buffer.length: baselen;
										buffer.ensureAvailable(baseavail);
									}
									continue;
								}
								buffer.readBytes(columnValues[i], 0, columnValues[i].length);
							} else {
								columnValues[i] = null;
							}
						}
					} else {
						columnValues = null;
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
			if (null != columnValues) {
				if (columnValues[rowIndex] != null) {
					this.buffer.set(columnValues[rowIndex]);
					data = this.buffer;
					isNull = false;
				} else if (null != overflowBuffers && null != (data = overflowBuffers.get(rowIndex))) {
					isNull = false;
				} else {
					// one bit per row in the null bitmap
					isNull = (rowIndex >> 3) < nullBitmap.length && (nullBitmap[rowIndex >> 3] & (1 << (rowIndex & 7))) != 0;
					// A zero-length row that the bitmap marks present is still non-null, with the
					// wrapper set to null instead of an array.
					if (!isNull) {
						this.buffer.set(null);
						data = this.buffer;
					}
				}
			} else {
				isNull = true;
			}
		} catch (Exception e) {
			throw owner.getErrorFactory().wrap(e);
		}
		return rowCount;
	}        	
}
