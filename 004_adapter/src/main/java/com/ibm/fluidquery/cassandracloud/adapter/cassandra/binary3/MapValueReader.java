/*
 * Decodes a map column value into parallel key and value arrays, either of which may be left out
 * when its column is null. Callers can then fetch entries in order or look up a value by key. The
 * constructor chooses the decoders, and receiveResponse fills the arrays from the buffer that
 * readCollection prepared. getValue alternates between the two arrays, and convert searches the
 * keys.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraColumn;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraErrorMapper;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraResponseHandler;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.ValueFactory;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraFrame;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;
import com.ibm.fluidquery.cassandrautil.SessionContext;

public class MapValueReader extends AbstractValueReader {

	Object[] leftValues = EMPTY_ARGS;
	Object[] rightValues = EMPTY_ARGS;
	ValueFactory leftReader;
	ValueFactory rightReader;
	int leftIndex;
	int rightIndex;

	public MapValueReader(SessionContext metadata, CassandraColumn key, CassandraColumn value) {
		super(metadata);

		if (null != key)
			leftReader = key.getDataType();
		if (null != value)
			rightReader = value.getDataType();
	}

	@Override
	public int receiveResponse(CassandraFrame body, CassandraColumn column, boolean charsetIsUtf8) throws SqlException {
		readCollection(body);

		// buffer is null when no value was read
		if (buffer == null)
			return 0;

		// Both counters reset for each row. When one side has no decoder, its counter is set to
		// MAX_VALUE below so that getValue never selects it.
		rightIndex = leftIndex = 0;

		if (0 == frameLength)
			return frameLength;

		if (null != leftReader) {
			if (leftValues.length < frameLength)
				leftValues = new Object[frameLength];
			if (null != rightReader) {
				if (rightValues.length < frameLength)
					rightValues = new Object[frameLength];
				// A pair's key and value are adjacent in the buffer, so they must be decoded in
				// this alternating order.
				for (int field = 0; field < frameLength; field++) {
					leftValues[field] = leftReader.decodeFrom(this);
					rightValues[field] = rightReader.decodeFrom(this);
				}

			} else {
				rightIndex = Integer.MAX_VALUE;
				for (int field = 0; field < frameLength; field++) {
					leftValues[field] = leftReader.decodeFrom(this);
					// Without a value decoder the value bytes are still stepped over, so that the
					// next key is read from the right position.
					skipValueLength(this);
				}

			}
		} else {
			// With leftIndex at MAX_VALUE the test leftIndex <= rightIndex fails, so getValue
			// returns values only.
			leftIndex = Integer.MAX_VALUE;

			if (rightValues.length < frameLength)
				rightValues = new Object[frameLength];
			for (int field = 0; field < frameLength; field++) {
				skipValueLength(this);
				rightValues[field] = rightReader.decodeFrom(this);
			}
		}

		return frameLength;
	}

	@Override
	public Object getValue() {
		// With both sides present, calls return key0, value0, key1 and so on. The first call
		// passes 0<=0 and leftIndex becomes 1. The next fails 1<=0 and returns value 0.
		if (leftIndex <= rightIndex)
			return leftValues[leftIndex++];
		else
			return rightValues[rightIndex++];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraResponseHandler
	 * #convert(java.lang.Object)
	 */
	@Override
	public Object convert(Object arg) {
		// Linear search over this row's keys using the key decoder's equality. It returns the
		// value paired with the first matching key, or null if none matches.
		for (int index = 0; index < frameLength; index++) {
			if (leftReader.valuesEqual(arg, leftValues[index]))
				return rightValues[index];
		}
		return null;
	}

	private final void skipValueLength(CassandraResponseHandler column) throws SqlException {
		int length = buffer.length;
		int valLength;

		// The 4-byte big-endian length must fit in the buffer, and then position jumps past the
		// value bytes. At position 10 with length 6, position ends at 20, and overrunning the
		// buffer throws.
		if (length < position + 4)
			throw CassandraErrorMapper.protocolError();

		valLength = ((buffer[position++] & 0x000000FF) << 24 | (buffer[position++] & 0x000000FF) << 16
				| (buffer[position++] & 0x000000FF) << 8 | buffer[position++] & 0x000000FF);

		position += valLength;
		if (length < position)
			throw CassandraErrorMapper.protocolError();

		return;
	}
}
