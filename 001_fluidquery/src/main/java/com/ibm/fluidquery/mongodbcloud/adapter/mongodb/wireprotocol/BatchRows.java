/*
 * Builds a batch of update messages, one for each row of a batch request, splitting each row's
 * values between a selector and a $set document. BatchCounts reuses the static selector helper.
 * writeTo sends the current row and then advances, so computeSize and writeTo must alternate once
 * per row.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.BatchRequest;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoColumn;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBMetaObject;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.BsonOutput;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.util.Arrays;

/**
 * OP_UPDATE messages (2001), one a row of the batch. A row holds a value for each of the request's
 * columns: those at the update positions are set with $set, the others select the document. Each
 * writeTo sends the current row and moves to the next.
 */
public class BatchRows extends Message {
	/** Update documents, one a row. */
	final BsonDocument[] rows;
	private final BsonDocument[] selectors;
	private int current;

	public BatchRows(MongoDBSession session, BatchRequest request) throws SqlException {
		super.size = 2001;
		collectionName = ((MongoDBMetaObject) request.table.getMetadata()).getQualifiedName();
		ColumnMetadata[] columns = request.expressions;
		rows = new BsonDocument[request.rows.length];
		selectors = new BsonDocument[request.rows.length];
		for (int i = 0; i < rows.length; i++) {
			Object[] row = request.rows[i];
			selectors[i] = new BsonDocument();
			BsonDocument2 set = new BsonDocument2("$set");
			for (int c = 0; c < columns.length; c++) {
				BsonElement field = createField(session, (MongoColumn) columns[c].getMongoColumn(), row[c]);
				// binarySearch needs updateColumns sorted in ascending order. Example: columns a,
				// b, c with updateColumns {1} give selector {a, c} and update {$set: {b}}.
				if (Arrays.binarySearch(request.updateColumns, c) >= 0) {
					set.addElement(field);
				} else {
					selectors[i].addElement(field);
				}
			}
			rows[i] = new BsonDocument();
			// The update document holds only the embedded "$set" element, so only the listed
			// columns change and the other fields of a matched document stay as they are.
			rows[i].addElement(set);
		}
	}

	/** Document matching the values of the given columns. */
	static BsonDocument selector(MongoDBSession session, ColumnMetadata[] columns, Object[] row) throws SqlException {
		BsonDocument selector = new BsonDocument();
		for (int c = 0; c < columns.length; c++) {
			selector.addElement(createField(session, (MongoColumn) columns[c].getMongoColumn(), row[c]));
		}
		return selector;
	}

	@Override
	int computeSize() {
		getBytes();
		// Counts the bytes after the first int: the reserved int, the collection name and its NUL,
		// the flags int, then the current row's selector and update document.
		cachedSize = 4 + collectionBytes.length + 1 + 4 + selectors[current].getSize() + rows[current].getSize();
		return cachedSize;
	}

	@Override
	public void writeTo(BsonOutput out) {
		out.writeInt(super.size);
		out.writeInt(0);
		out.writeBytes(collectionBytes, collectionBytes.length);
		out.writeByte((byte) 0);
		out.writeInt(0); // flags: one document, no upsert
		selectors[current].writeTo(out);
		rows[current].writeTo(out);
		// Same advance rule as BatchCounts: the last row stays current, and cachedSize is reset so
		// the next row's size is recomputed.
		if (current + 1 < rows.length) {
			current++;
			cachedSize = -1;
		}
	}
}
