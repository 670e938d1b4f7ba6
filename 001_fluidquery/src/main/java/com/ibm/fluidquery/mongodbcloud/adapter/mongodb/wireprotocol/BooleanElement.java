/*
 * Encodes a BSON boolean element whose byte is written exactly as the caller supplies it.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.BsonOutput;

/**
 * BSON boolean (type 8): one byte, 0 or 1.
 */
public class BooleanElement extends BsonElement {
	final byte value;

	public BooleanElement(String fieldName, byte value) {
		super(fieldName);
		elementType = 8;
		this.value = value;
	}

	@Override
	protected int computeSize() {
		// With the name "ok" the element takes 2 + 2 + 1 = 5 bytes.
		return sizeWithValue(1);
	}

	@Override
	public void writeValue(BsonOutput out) {
		out.writeByte(value);
	}
}
