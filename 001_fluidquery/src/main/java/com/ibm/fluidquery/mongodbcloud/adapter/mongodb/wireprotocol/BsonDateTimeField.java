/*
 * Encodes a BSON datetime element from a millisecond count, written as given with no time-zone
 * conversion.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.BsonOutput;

/**
 * BSON UTC datetime (type 9): milliseconds since the epoch, 8 bytes.
 */
public class BsonDateTimeField extends BsonElement {
	final long millis;

	public BsonDateTimeField(String fieldName, long millis) {
		super(fieldName);
		elementType = 9;
		this.millis = millis;
	}

	@Override
	protected int computeSize() {
		// With the name "d" the element takes 2 + 1 + 8 = 11 bytes.
		return sizeWithValue(8);
	}

	@Override
	public void writeValue(BsonOutput out) {
		out.writeLong(millis);
	}
}
