/*
 * Encodes a BSON double element.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.BsonOutput;

/**
 * BSON double (type 1), 8 bytes.
 */
public class BsonDoubleField extends BsonElement {
	final double value;

	public BsonDoubleField(String fieldName, double value) {
		super(fieldName);
		elementType = 1;
		this.value = value;
	}

	@Override
	protected int computeSize() {
		return sizeWithValue(8);
	}

	@Override
	public void writeValue(BsonOutput out) {
		// doubleToLongBits keeps the sign of negative zero and turns every NaN into the canonical
		// NaN bit pattern.
		out.writeLong(Double.doubleToLongBits(value));
	}
}
