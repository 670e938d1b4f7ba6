/*
 * Decodes a collection column's elements like the list reader does. When built with findAll, it
 * also records each element's position, so getValue alternates between an element and its
 * position. altIndex acts as the switch: while it is Integer.MAX_VALUE, getValue only ever returns
 * decoded values.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraColumn;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.ValueFactory;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraFrame;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;
import com.ibm.fluidquery.cassandrautil.SessionContext;

public class ConditionalValueReader extends AbstractValueReader {

	private Object[] values = EMPTY_ARGS;
	private Object[] altValues = EMPTY_ARGS;
	public static final int MODE_FIRST = 0;
	public static final int MODE_SECOND = 1;
	public static final int MODE_THIRD = 2;
	private int index;
	private int altIndex;
	ValueFactory valueReader;
	boolean eager;
	
	public ConditionalValueReader(SessionContext metadata, CassandraColumn column, boolean findAll) {
		super(metadata);
		
		valueReader = column.getDataType();
		eager = findAll;
	}

	@Override
	public int receiveResponse(CassandraFrame body, CassandraColumn column, boolean charsetIsUtf8) throws SqlException {
		readCollection(body);

		// buffer is null when no value was read
		if (buffer == null)
			return 0;

		index = 0;
		// With eager false, index never exceeds altIndex, so getValue always takes the values
		// branch.
		altIndex = (eager) ? 0 : Integer.MAX_VALUE;

		if (0 == frameLength)
			return frameLength;

		// If less than we need, extend the array.
		// Otherwise should be able to reuse.
		if (values.length < frameLength)
			values = new Object[frameLength];

		if (eager) {
			if (altValues.length < frameLength) {
				altValues = new Object[frameLength];
				altIndex = 0;
			}

			for (int field = 0; field < frameLength; field++) {
				values[field] = valueReader.decodeFrom(this);
				// Stores the element's zero-based position, boxed as an Integer, beside the
				// decoded value.
				altValues[field] =field;
			}
		} else {
			for (int field = 0; field < frameLength; field++){
				values[field] = valueReader.decodeFrom(this);
			}
		}
		return frameLength;
	}

	@Override
	public Object getValue() {
		// With eager set, both counters start at 0, giving values[0], altValues[0], values[1],
		// altValues[1] and so on. The first call passes 0<=0 and index becomes 1. The next fails
		// 1<=0 and returns position 0. The third passes 1<=1.
		if (index <= altIndex)
			return values[index++];
		else
			return altValues[altIndex++];
	}
}
