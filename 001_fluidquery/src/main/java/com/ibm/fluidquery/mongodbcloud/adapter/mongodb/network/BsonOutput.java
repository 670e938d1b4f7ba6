/*
 * Builds one request in a growable byte buffer, least significant byte first. writeLength must
 * open each message: it resets the buffer, records the declared length and writes it as the first
 * four bytes. Later writes append to it. flush sends the bytes only when their count equals the
 * declared length; otherwise it drops them and throws.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network;

import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects one request message in little-endian byte order and sends it on flush. writeLength
 * starts the message with its total length, which flush checks against the bytes written.
 */
public class BsonOutput {
	private final Connection connection;
	private final OutputStream out;
	private byte[] buffer = new byte[1024];
	private int count;
	private int expected;

	BsonOutput(Connection connection, OutputStream out) {
		this.connection = connection;
		this.out = out;
	}

	public void writeLength(int length) {
		count = 0;
		expected = length;
		// Sizes the buffer for the whole message at once, so later writes do not need to copy.
		ensure(length);
		writeInt(length);
	}

	public void writeInt(int value) {
		ensure(count + 4);
		buffer[count++] = (byte) value;
		buffer[count++] = (byte) (value >> 8);
		buffer[count++] = (byte) (value >> 16);
		buffer[count++] = (byte) (value >> 24);
	}

	public void writeLong(long value) {
		writeInt((int) value);
		// Writing the low word first keeps all 8 bytes in little-endian order.
		writeInt((int) (value >> 32));
	}

	public void writeByte(byte value) {
		ensure(count + 1);
		buffer[count++] = value;
	}

	public void writeBytes(byte[] bytes, int length) {
		ensure(count + length);
		System.arraycopy(bytes, 0, buffer, count, length);
		count += length;
	}

	public void flush() throws SqlException {
		// Count is cleared before throwing so that the next message starts empty.
		if (count != expected) {
			int written = count;
			count = 0;
			throw connection.listener.getErrors().connectionError("Message length " + expected + " does not match the "
					+ written + " bytes written");
		}
		try {
			out.write(buffer, 0, count);
			out.flush();
		} catch (IOException e) {
			throw connection.ioError("Write", e);
		} finally {
			// Cleared even when the write fails.
			count = 0;
		}
	}

	private void ensure(int size) {
		if (buffer.length < size) {
			// Doubles the buffer, or jumps straight to size when doubling is not enough: a
			// 1024-byte buffer asked for 3000 becomes 3000.
			byte[] grown = new byte[Math.max(size, buffer.length * 2)];
			System.arraycopy(buffer, 0, grown, 0, count);
			buffer = grown;
		}
	}
}
