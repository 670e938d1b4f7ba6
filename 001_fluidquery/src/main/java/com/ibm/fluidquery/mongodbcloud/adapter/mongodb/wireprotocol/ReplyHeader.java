package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDbErrorFactory;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.InputBuffer;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

/**
 * Fixed fields of an OP_REPLY body: responseFlags, cursorID, startingFrom, numberReturned. The
 * documents follow in the input.
 */
public class ReplyHeader {
	/** responseFlags bit: the cursor named by a getMore no longer exists. */
	public static final int CURSOR_NOT_FOUND = 1;

	private final long cursorId;
	private final int numberReturned;

	public ReplyHeader(InputBuffer stream, MongoDbErrorFactory errors) throws SqlException {
		int flags = stream.readInt();
		cursorId = stream.readLong();
		stream.readInt(); // startingFrom
		numberReturned = stream.readInt();
		if (0 != (flags & CURSOR_NOT_FOUND)) {
			throw errors.fromBsonError("Cursor not found on server.", 43);
		}
		if (0 > numberReturned) {
			throw errors.fromBsonError("Invalid document count in reply: " + numberReturned, -1);
		}
	}

	public long getCursorId() {
		return cursorId;
	}

	public int getNumberReturned() {
		return numberReturned;
	}
}
