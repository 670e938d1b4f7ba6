/*
 * Decodes every element of a list column value into an object array that later getValue calls hand
 * out in order. receiveResponse fills the array from the buffer that readCollection prepared and
 * returns the element count. The array is kept across rows and only grown, never shrunk.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraColumn;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.ValueFactory;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraFrame;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;
import com.ibm.fluidquery.cassandrautil.SessionContext;

public class ArrayValueReader extends AbstractValueReader {

	private Object[] values = EMPTY_ARGS;
	public static final int MODE_FIRST = 0;
	public static final int MODE_SECOND = 1;
	public static final int MODE_THIRD = 2;
	private int index;
	ValueFactory valueReader;

	public ArrayValueReader(SessionContext metadata, CassandraColumn column) {
		super(metadata);
		valueReader = column.getDataType();
	}

	@Override
	public int receiveResponse(CassandraFrame body, CassandraColumn column, boolean charsetIsUtf8) throws SqlException {
		readCollection(body);

		// buffer is null when no value was read
		if (buffer == null)
			return 0;

		// Restarting index makes getValue begin at this row's first element.
		index = 0;

		if (0 == frameLength)
			return frameLength;

		// If less than we need, extend the array.
		// Otherwise should be able to reuse.
		if (values.length < frameLength)
			values = new Object[frameLength];

		// Each decodeFrom call gets this reader, whose buffer and position readCollection set, so
		// elements are read one after another.
		for (int field = 0; field < frameLength; field++)
			values[field] = valueReader.decodeFrom(this);
		return frameLength;
	}

	@Override
	public Object getValue() {
		// There is no bounds check against the count, so callers stop after the number
		// receiveResponse returned; later slots may hold entries from earlier rows.
		return values[index++];
	}
}
