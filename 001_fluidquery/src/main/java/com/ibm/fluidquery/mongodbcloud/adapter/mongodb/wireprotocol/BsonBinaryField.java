/*
 * Encodes a generic binary BSON element from a byte array, writing a null array as an empty one.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.BsonOutput;

/**
 * BSON binary (type 5, generic subtype 0): int32 length, subtype byte, bytes. A null payload is
 * written with length 0.
 */
public class BsonBinaryField extends BsonElement {
	final byte[] payload;

	public BsonBinaryField(String fieldName, byte[] payload) {
		super(fieldName);
		elementType = 5;
		this.payload = payload;
	}

	@Override
	protected int computeSize() {
		// Five bytes of length and subtype come before the payload. A 3-byte payload named "b"
		// gives 2 + 1 + 5 + 3 = 11.
		return sizeWithValue(5 + (null == payload ? 0 : payload.length));
	}

	@Override
	public void writeValue(BsonOutput out) {
		int length = null == payload ? 0 : payload.length;
		out.writeInt(length);
		out.writeByte((byte) 0);
		if (0 < length) {
			out.writeBytes(payload, length);
		}
	}
}
