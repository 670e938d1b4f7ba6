/*
 * Encodes a document at the top level of a message, where only the document's value is written.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.BsonOutput;

/**
 * Top-level BSON document: the value of an embedded document without type byte and name.
 */
public class BsonDocument extends BsonDocument2 {

	public BsonDocument() {
		super("");
	}

	@Override
	public int getSize() {
		if (0 > cachedSize) {
			super.computeSize();
		}
		// Subtracting 2 drops the type byte and the NUL of the empty name, neither of which
		// writeTo sends.
		return cachedSize - 2;
	}

	@Override
	protected int computeSize() {
		return super.computeSize() - 2;
	}

	@Override
	public void writeTo(BsonOutput out) {
		writeValue(out);
	}
}
