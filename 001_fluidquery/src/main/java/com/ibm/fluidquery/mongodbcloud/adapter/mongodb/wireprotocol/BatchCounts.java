/*
 * Builds a batch of delete messages, one for each row of a batch request, each removing the
 * documents that match that row's column values. The selectors are built up front with
 * BatchRows.selector. writeTo then sends one row per call and moves on to the next, so callers
 * size and write the message once per row.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.BatchRequest;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBMetaObject;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.BsonOutput;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

/**
 * OP_DELETE messages (2006), one a row of the batch: each removes the documents matching the
 * row's values of the request's columns. Each writeTo sends the current row and moves to the
 * next.
 */
public class BatchCounts extends Message {
	/** Selector documents, one a row. */
	final BsonDocument[] counts;
	private int current;

	public BatchCounts(MongoDBSession session, BatchRequest request) throws SqlException {
		super.size = 2006;
		collectionName = ((MongoDBMetaObject) request.table.getMetadata()).getQualifiedName();
		counts = new BsonDocument[request.rows.length];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = BatchRows.selector(session, request.expressions, request.rows[i]);
		}
	}

	@Override
	int computeSize() {
		getBytes();
		// Counts the reserved int, the collection name with its NUL, the flags int and the current
		// selector. The first int that writeTo sends is not counted.
		cachedSize = 4 + collectionBytes.length + 1 + 4 + counts[current].getSize();
		return cachedSize;
	}

	@Override
	public void writeTo(BsonOutput out) {
		out.writeInt(super.size);
		out.writeInt(0);
		out.writeBytes(collectionBytes, collectionBytes.length);
		out.writeByte((byte) 0);
		out.writeInt(0); // flags: every matching document
		counts[current].writeTo(out);
		// The index stops at the last row, so a further write resends that row. Resetting
		// cachedSize forces computeSize to size the next selector.
		if (current + 1 < counts.length) {
			current++;
			cachedSize = -1;
		}
	}
}
