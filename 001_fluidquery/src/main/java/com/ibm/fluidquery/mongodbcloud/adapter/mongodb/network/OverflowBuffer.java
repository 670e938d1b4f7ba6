/*
 * An InputBuffer with no stream of its own that collects reply bytes into its array. The
 * constructor and reset size the array to at least the connection input's current limit. append
 * reads count more bytes from a given stream onto the end and advances limit and ioPosition
 * together.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network;

import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.io.InputStream;

/**
 * Private copy of the unread part of a reply, made when another session needs the connection.
 * Its array is sized to hold the connection input's current reply.
 */
public class OverflowBuffer extends InputBuffer {

	public OverflowBuffer(Connection connection, int capacity) {
		super(connection, null);
		bytes = new byte[Math.max(capacity, connection.getInput().limit)];
	}

	/** Empties the copy, keeping room for the connection input's current reply. */
	public void reset() {
		prepare();
		int needed = connection.getInput().limit;
		if (bytes.length < needed) {
			bytes = new byte[needed];
		}
	}

	/** Appends the next count bytes of the reply still on the wire. */
	public void append(InputStream in, int count) throws SqlException {
		// Grows to exactly limit + count, keeping the bytes already collected.
		if (bytes.length < limit + count) {
			byte[] grown = new byte[limit + count];
			System.arraycopy(bytes, 0, grown, 0, limit);
			bytes = grown;
		}
		fill(in, bytes, limit, count);
		limit += count;
		// ioPosition counts the bytes taken off the wire so far.
		ioPosition += count;
	}
}
