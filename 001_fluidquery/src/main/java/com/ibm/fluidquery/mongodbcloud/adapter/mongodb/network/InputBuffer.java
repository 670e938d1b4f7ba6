/*
 * Reads reply messages from the connection's input stream. prepareReply reads the fixed header,
 * checks the opcode and the request answered, then reads the body into a new array and marks all
 * of it unread. readInt, readLong and readInto then consume it from position. Each first checks
 * that enough bytes remain, so a short reply fails with a connection error rather than an index
 * exception. prepare and discard only move the counters and never touch the stream.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.DocumentReader;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reply input of a connection. Each reply message is read whole into a fresh array, so documents
 * handed to readers stay valid after later replies arrive. bytes[position..limit) is the unread
 * part of the reply; ioLimit - ioPosition counts the reply bytes still on the wire, which is none
 * once a reply is read.
 */
public class InputBuffer {
	/**
	 * A shared empty array, so bytes is never null before the first reply.
	 */
	static final byte[] EMPTY = new byte[0];
	/** Wire header: messageLength, requestID, responseTo, opCode. */
	static final int HEADER_SIZE = 16;

	final Connection connection;
	public byte[] bytes = EMPTY;
	public int position;
	public int limit;
	public int ioPosition;
	public int ioLimit;
	/** Stream the reply bytes come from. */
	public InputStream extra;

	InputBuffer(Connection connection, InputStream in) {
		this.connection = connection;
		this.extra = in;
	}

	/** Forgets any earlier reply before a new request is answered. */
	public void prepare() {
		position = limit = 0;
		ioPosition = ioLimit = 0;
	}

	/**
	 * Reads the next reply message, which must have the given opcode and answer the given request.
	 */
	public void prepareReply(int opCode, int requestId) throws SqlException {
		byte[] header = new byte[HEADER_SIZE];
		// fill loops until all 16 header bytes have arrived, because a single read may return
		// fewer.
		fill(extra, header, 0, HEADER_SIZE);
		// The header is read at offsets 0, 8 and 12; the field at offset 4 is not read.
		int length = DocumentReader.readInt32(header, 0);
		int responseTo = DocumentReader.readInt32(header, 8);
		int replyCode = DocumentReader.readInt32(header, 12);
		// A reply of length 100 to request 7 with the expected opcode passes and 84 body bytes are
		// read; a length below 16 could not even hold the header.
		if (length < HEADER_SIZE || replyCode != opCode || responseTo != requestId) {
			throw connection.listener.getErrors().connectionError("Unexpected reply: opCode " + replyCode
					+ " to request " + responseTo + ", expected opCode " + opCode + " to request " + requestId);
		}
		bytes = new byte[length - HEADER_SIZE];
		fill(extra, bytes, 0, bytes.length);
		position = 0;
		// With the whole body in memory, ioPosition equals ioLimit, so nothing counts as still on
		// the wire.
		limit = ioPosition = ioLimit = bytes.length;
	}

	/** Reads count bytes of the stream into target at offset. */
	final void fill(InputStream in, byte[] target, int offset, int count) throws SqlException {
		try {
			while (count > 0) {
				int n = in.read(target, offset, count);
				// read returns -1 at end of stream; turning it into an IOException lets the catch
				// report it like any other read failure.
				if (n < 0) {
					throw new IOException("connection closed by server");
				}
				offset += n;
				count -= n;
			}
		} catch (IOException e) {
			throw connection.ioError("Read", e);
		}
	}

	public int readInt() throws SqlException {
		require(4);
		int value = DocumentReader.readInt32(bytes, position);
		position += 4;
		return value;
	}

	public long readLong() throws SqlException {
		require(8);
		long value = DocumentReader.readInt64(bytes, position);
		position += 8;
		return value;
	}

	/** Hands the next document of the reply to the reader. */
	public void readInto(DocumentReader reader) throws SqlException {
		require(4);
		int length = DocumentReader.readInt32(bytes, position);
		// A document's length includes its own 4-byte length field, so the smallest length
		// accepted is 5.
		if (length < 5) {
			throw connection.listener.getErrors().connectionError("Invalid document length " + length);
		}
		// Checks that the whole document is present before handing it over.
		require(length);
		// The reader receives the array, start and length; position then moves past the whole
		// document.
		reader.setDocument(bytes, position, length);
		position += length;
	}

	/** Drops what is left of the current reply, which was read whole. */
	public void discard() {
		// Nothing is read from the stream, since the body is already in memory.
		position = limit;
	}

	private void require(int count) throws SqlException {
		// For example, needing 4 bytes with 2 left throws "Reply truncated: 4 bytes needed, 2
		// left".
		if (limit - position < count) {
			throw connection.listener.getErrors().connectionError("Reply truncated: " + count + " bytes needed, "
					+ (limit - position) + " left");
		}
	}
}
