/*
 * Reads the fixed 20-byte start of a reply body and turns its failure flags into errors. The
 * constructor must run right after the message header, before any document is read.
 * checkQueryFailure then reads the first document only when the query-failure flag is set.
 * getCursorId and getNumberReturned tell the caller how many documents follow and which cursor to
 * continue.
 */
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
	/** responseFlags bit: the query failed, and the one document of the reply holds $err and code. */
	public static final int QUERY_FAILURE = 2;
	private static final byte[] ERR_FIELD = {'$', 'e', 'r', 'r'};
	private static final byte[] CODE_FIELD = {'c', 'o', 'd', 'e'};

	private final int flags;
	private final long cursorId;
	private final int numberReturned;

	public ReplyHeader(InputBuffer stream, MongoDbErrorFactory errors) throws SqlException {
		flags = stream.readInt();
		cursorId = stream.readLong();
		stream.readInt(); // startingFrom
		numberReturned = stream.readInt();
		// A missing cursor is raised before the count check, so the documents of such a reply are
		// never reached.
		if (0 != (flags & CURSOR_NOT_FOUND)) {
			throw errors.fromBsonError("Cursor not found on server.", 43);
		}
		if (0 > numberReturned) {
			throw errors.fromBsonError("Invalid document count in reply: " + numberReturned, -1);
		}
	}

	/** Throws the $err of a failed query as the server's error, reading the reply's one document. */
	public void checkQueryFailure(InputBuffer stream, MongoDbErrorFactory errors) throws SqlException {
		// Without the flag, or with no document to read, the stream is left untouched for the
		// normal result.
		if (0 == (flags & QUERY_FAILURE) || 0 == numberReturned) {
			return;
		}
		DocumentReader reply = new DocumentReader();
		stream.readInto(reply);
		byte[] buffer = reply.getBuffer();
		int[] err = reply.findField(ERR_FIELD);
		int[] code = reply.findField(CODE_FIELD);
		// $err must be a string (type 2). Its text starts after the length int, and err[2] - 5
		// drops that int and the NUL, so "bad" with a value size of 8 gives 3 bytes. code must be
		// an int32 (type 16), otherwise -1 is used.
		throw errors.fromBsonError(null == err || 2 != buffer[err[0]] ? "Query failed." : new String(buffer, err[1] + 4, err[2] - 5),
				null == code || 16 != buffer[code[0]] ? -1 : DocumentReader.readInt32(buffer, code[1]));
	}

	public long getCursorId() {
		return cursorId;
	}

	public int getNumberReturned() {
		return numberReturned;
	}
}
