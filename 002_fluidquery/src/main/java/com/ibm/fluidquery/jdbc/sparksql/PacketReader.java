/*
 * Decodes big-endian integers, doubles, strings, byte arrays and whole Thrift values from a shared
 * byte buffer, and calls the subclass's ensureAvailable whenever fewer bytes than needed lie
 * between position and limit. Every reader first passes the size it is about to take to
 * advancePacket. When framing is on and security is off, this lowers packetLength, and a 4-byte
 * frame header met inside the value is read and cut out of the buffer before the value is decoded.
 * readPacketLength seeds packetLength at the start of a frame. Strings and skips larger than the
 * buffer are taken in pieces, each refilled through ensureAvailable.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksql.network.SocketConnection;
import com.ibm.fluidquery.sparksqlutil.ErrorMessage;

import java.io.InputStream;
import java.sql.SQLException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.MessageProp;

/**
 * Reads Thrift binary protocol values from a buffer that a subclass fills from its source. When
 * framingEnabled is set, the 4-byte frame headers met inside a value are removed in place.
 */
public abstract class PacketReader {
	public static String footprint = "$Revision$";

	/**
	 * Supplies the converter that decodes strings and the error factory that turns decode failures
	 * into SQLExceptions.
	 */
	public SocketConnection connection;
	public InputStream input = null;
	/**
	 * Bytes from position up to limit are buffered but not yet consumed; ensureAvailable may
	 * refill the array and move position, which is why readers reload position after calling it.
	 */
	public byte[] buffer;
	public int position;
	public int limit;
	protected char[] charBuffer;
	public int pendingChars;

	/** 0 reads the socket, 1 reads rows parked in a chunk. */
	public int mode;
	public boolean resetFlag;
	public boolean eofFlag;
	public int pendingChunks;
	public boolean framingEnabled;

	public static boolean traceEnabled = false;
	public static boolean verboseEnabled = false;

	/**
	 * While true, advancePacket leaves packetLength and the buffer untouched even if
	 * framingEnabled is set.
	 */
	public boolean securityActive;
	protected GSSContext gssContext;
	protected MessageProp messageProp;
	private int qualityOfProtection;

	public void setSecurityContext(GSSContext gssContext, MessageProp messageProp, int qualityOfProtection) {
		this.gssContext = gssContext;
		this.messageProp = messageProp;
		this.qualityOfProtection = qualityOfProtection;
		securityActive = true;
	}

	/**
	 * Drops the context and the flag but leaves messageProp and the protection level as they were.
	 */
	public void clearSecurityContext() {
		securityActive = false;
		gssContext = null;
	}

	/**
	 * Must leave at least length unread bytes between position and limit, or throw; position may
	 * change in the process.
	 */
	public abstract void ensureAvailable(int length) throws SQLException;
	/**
	 * Bytes still owed to the current frame; readPacketLength sets it and advancePacket lowers it
	 * as values are read.
	 */
	public int packetLength;

	/**
	 * Reads a 4-byte big-endian frame length, e.g. 00 00 01 00 gives 256; it bypasses
	 * advancePacket, so the header is not charged to any frame.
	 */
	public int readPacketLength() throws SQLException {
		if ((limit - position) < 4) {
			ensureAvailable(4);
		}

		packetLength = (buffer[position] << 24) | ((buffer[position + 1] & 0xff) << 16)
				| ((buffer[position + 2] & 0xff) << 8) | (buffer[position + 3] & 0xff);

		position += 4;

		return packetLength;
	}

	public byte readByte() throws SQLException {
		// The size is charged to the frame before the bytes are ensured, since advancePacket may
		// itself refill the buffer and remove a header inside the value.
		advancePacket(packetLength, 1);

		if ((limit - position) < 1) {
			ensureAvailable(1);
		}

		return buffer[position++];
	}

	public short readShort() throws SQLException {
		advancePacket(packetLength, 2);

		int pos = position;
		byte[] buf = buffer;
		if ((limit - pos) < 2) {
			ensureAvailable(2);
			pos = position;
		}

		position += 2;
		return (short) (buf[pos] << 8 | buf[pos + 1] & 0xff);
	}

	public int readInt() throws SQLException {
		advancePacket(packetLength, 4);

		int pos = position;
		byte[] buf = buffer;
		if ((limit - pos) < 4) {
			ensureAvailable(4);
			pos = position;
		}

		position += 4;

		// Only the top byte keeps its sign and the others are masked with 0xff, so FF FF FF FE
		// gives -2.
		int v = ((buf[pos] << 24) | ((buf[pos + 1] & 0xff) << 16) | ((buf[pos + 2] & 0xff) << 8)
				| (buf[pos + 3] & 0xff));

		return v;
	}

	public long readLong() throws SQLException {
		advancePacket(packetLength, 8);

		int pos = position;
		byte[] buf = buffer;

		if ((limit - pos) < 8) {
			ensureAvailable(8);
			pos = position;
		}

		position += 8;
		long v = ((long) buf[pos] << 56) | (((long) (buf[pos + 1] & 0xff)) << 48)
				| (((long) (buf[pos + 2] & 0xff)) << 40) | (((long) (buf[pos + 3] & 0xff)) << 32)
				| (((long) (buf[pos + 4] & 0xff)) << 24) | ((buf[pos + 5] & 0xff) << 16)
				| ((buf[pos + 6] & 0xff) << 8) | (long) (buf[pos + 7] & 0xff);

		return v;
	}

	/**
	 * Returns true only when each of the next prefixLength bytes equals the same byte of
	 * targetPrefix.
	 */
	public boolean matchBytes(byte[] targetPrefix, int prefixLength) throws SQLException {
		advancePacket(packetLength, prefixLength);
		byte[] buf = buffer;
		int pos = position;

		if ((limit - pos) < prefixLength) {
			ensureAvailable(prefixLength);
			pos = position;
		}

		// the bytes are consumed on a mismatch too, as the frame has been charged for them
		position += prefixLength;
		for (int i = 0; i < prefixLength; i++) {
			if (targetPrefix[i] != buf[pos + i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads a 4-byte length and then decodes that many bytes with the connection's converter.
	 */
	public String readString() throws SQLException {
		advancePacket(packetLength, 4);

		int pos = position;
		byte[] buf = buffer;
		if ((limit - pos) < 4) {
			ensureAvailable(4);
			pos = position;
		}

		int numBytes = (buf[pos] << 24) | ((buf[pos + 1] & 0xff) << 16) | ((buf[pos + 2] & 0xff) << 8)
				| (buf[pos + 3] & 0xff);
		position += 4;
		return readString(numBytes);
	}

	public String readString(int numBytes) throws SQLException {
		// A negative length is rejected with SQLState 08S01 before any bytes are consumed.
		if (numBytes < 0) {
			throw new SQLException("Invalid string length: " + numBytes, "08S01");
		}
		String result;
		int numAvail = limit - position;

		try {
			// The whole string is already buffered, so one decode call covers it.
			if (numBytes <= numAvail) {
				advancePacket(packetLength, numBytes);
				result = connection.converter.decode(buffer, position, numBytes);
				position += numBytes;

			} else if (numBytes < buffer.length) {
				// The converter is reset before a piecewise decode, and every piece but the last
				// is passed with false.
				connection.converter.reset();

				advancePacket(packetLength, numAvail);

				char[] buf = new char[numBytes];
				int charCount = connection.converter.decode(buffer, position, numAvail, buf, 0, numBytes, false);

				numBytes -= numAvail;
				position += numAvail;
				ensureAvailable(numBytes);

				advancePacket(packetLength, numBytes);

				charCount += connection.converter.decode(buffer, position, numBytes, buf, charCount, numBytes, true);

				result = new String(buf, 0, charCount);
				position += numBytes;
			} else {
				// Longer than the whole array: pieces are decoded into charBuffer, which is kept
				// between calls and rounded up to a multiple of 1024, e.g. 5000 bytes gives (5000
				// + 1024) & 0x7ffffc00 = 5120.
				if (null == charBuffer || charBuffer.length < numBytes) {
					charBuffer = new char[(numBytes + 1024) & 0x7ffffc00];
				}

				char[] buf = charBuffer;
				int charCount = 0;

				connection.converter.reset();

				while (numBytes > 0) {
					// Room is left for a frame header that advancePacket may have to read in.
					numAvail = Math.min(limit - position, buffer.length - 4);

					if (numBytes > numAvail) {
						numBytes -= numAvail;
						advancePacket(packetLength, numAvail);

						charCount += connection.converter.decode(buffer, position, numAvail, buf, charCount, numAvail,
								false);
						position += numAvail;

						// At most one array's worth is requested, since the remaining count may
						// exceed the buffer.
						ensureAvailable(numBytes < buffer.length ? numBytes : buffer.length);
					} else {
						advancePacket(packetLength, numBytes);

						charCount += connection.converter.decode(buffer, position, numBytes, buf, charCount, numBytes,
								true);

						position += numBytes;
						numBytes = 0;
					}
				}
				result = new String(buf, 0, charCount);
			}
		} catch (ErrorMessage decodeError) {
			throw connection.errors.create(decodeError);
		}

		return result;
	}

	/**
	 * Copies binaryLength bytes into target at offset and returns the count; target must have room
	 * for them.
	 */
	public int readBytes(byte[] target, int offset, int binaryLength) throws SQLException {
		advancePacket(packetLength, binaryLength);
		if ((limit - position) < binaryLength) {
			ensureAvailable(binaryLength);
		}

		System.arraycopy(buffer, position, target, offset, binaryLength);
		position += binaryLength;
		return binaryLength;
	}

	public double readDouble() throws SQLException {

		advancePacket(packetLength, 8);
		int pos = position;
		byte[] buf = buffer;

		if ((limit - pos) < 8) {
			ensureAvailable(8);
			pos = position;
		}

		position += 8;

		return Double.longBitsToDouble(((long) buf[pos] << 56) | (((long) (buf[pos + 1] & 0xff)) << 48)
				| (((long) (buf[pos + 2] & 0xff)) << 40) | (((long) (buf[pos + 3] & 0xff)) << 32)
				| (((long) (buf[pos + 4] & 0xff)) << 24) | (((long) (buf[pos + 5] & 0xff)) << 16)
				| (((long) (buf[pos + 6] & 0xff)) << 8) | (((long) buf[pos + 7] & 0xff)));

	}

	/**
	 * Reads a 4-byte length and that many bytes into buf from index 0, and returns the length. A
	 * negative length or one longer than buf throws SQLState 08S01.
	 */
	public int readByteArray(byte[] buf) throws SQLException {
		advancePacket(packetLength, 4);

		byte[] b = buffer;
		int pos = position;
		if ((limit - pos) < 4) {
			ensureAvailable(4);
			pos = position;
		}

		int size = (b[pos] << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
		if (size < 0 || size > buf.length) {
			throw new SQLException("Invalid byte array length: " + size, "08S01");
		}
		pos += 4;

		position = pos;
		if ((limit - pos) < size) {
			ensureAvailable(size);
			pos = position;
		}

		advancePacket(packetLength, size);
		pos = position;
		System.arraycopy(b, pos, buf, 0, size);
		position += size;

		return size;
	}

	/**
	 * Small skips are done in place. Larger ones loop, refilling between pieces, and each piece
	 * still passes through advancePacket so crossed headers are removed.
	 */
	public void skipBytes(int skipAmount) throws SQLException {
		if (skipAmount < (limit - position)) {
			advancePacket(packetLength, skipAmount);
			position += skipAmount;
		} else {
			int numBytes = skipAmount;
			int numAvailable = 0;

			while (numBytes > 0) {
				// Room is left for a frame header that advancePacket may have to read in.
				numAvailable = Math.min(limit - position, buffer.length - 4);
				if (numBytes > numAvailable) {
					numBytes -= numAvailable;
					advancePacket(packetLength, numAvailable);
					position += numAvailable;
					ensureAvailable(numBytes < buffer.length ? numBytes : buffer.length);
				} else {
					advancePacket(packetLength, numBytes);
					position += numBytes;
					numBytes = 0;
				}
			}
		}
	}

	/**
	 * Skips one value of wireType and returns false only for type 0, so a loop over a row stops at
	 * its terminator. With hdrSkipped false, 2 bytes after the type byte are skipped first. Map,
	 * set and list elements have no such bytes and are skipped with true.
	 */
	public boolean skipValue(boolean hdrSkipped, int wireType) throws SQLException {
		int available, length;

		if (0 == wireType) // a stop field has no header
			return false;

		available = limit - position;

		if (!hdrSkipped) // skip header
		{
			advancePacket(packetLength, 2);

			if (available < 2) {
				ensureAvailable(2);
			}
			position += 2;
			available = limit - position;
		}

		// Fixed sizes by type code: 2 and 3 take one byte, 6 two, 8 four, and 4, 9 and 10 eight;
		// 11 is length-prefixed.
		switch (wireType) {
		// skip the value based on its wire type

		case 2:
		case 3:
			advancePacket(packetLength, 1);

			if (available < 1) {
				ensureAvailable(1);
			}
			position += 1;
			break;

		case 4:
		case 9:
		case 10:
			advancePacket(packetLength, 8);

			if (available < 8) {
				ensureAvailable(8);
			}
			position += 8;
			break;

		case 6:
			advancePacket(packetLength, 2);

			if (available < 2) {
				ensureAvailable(2);
			}
			position += 2;
			break;

		case 8:
			advancePacket(packetLength, 4);

			if (available < 4) {
				ensureAvailable(4);
			}
			position += 4;
			break;

		case 11: // string
			advancePacket(packetLength, 4);
			if ((limit - position) < 4) {
				ensureAvailable(4);
			}

			length = (buffer[position] << 24) | ((buffer[position + 1] & 0xff) << 16)
				| ((buffer[position + 2] & 0xff) << 8) | (buffer[position + 3] & 0xff);
			if (length < 0) {
				throw new SQLException("Invalid string length: " + length, "08S01");
			}
			position += 4;
			skipBytes(length);
			break;

		case 12: // row

			// Fields of a nested row are skipped one by one until readByte yields type 0.
			while (skipValue(false, readByte())) {
			}
			break;
		case 13: // map

			// A map header is the key type, the value type and a 4-byte pair count.
			byte keyType = readByte();
			byte valType = readByte();
			int numPairs = readInt();

			for (int i = 0; i < numPairs; i++) {
				skipValue(true, keyType);
				skipValue(true, valType);
			}

			break;

		case 14: // set
		case 15: // list

			// A set or list header is one element-type byte and a 4-byte count, five bytes in all.
			advancePacket(packetLength, 5);
			if (available < 5) {
				ensureAvailable(5);
			}

			int eltType = buffer[position];
			position += 1;

			int numElts = (buffer[position] << 24) | ((buffer[position + 1] & 0xff) << 16)
					| ((buffer[position + 2] & 0xff) << 8) | (buffer[position + 3] & 0xff);

			position += 4;

			for (int i = 0; i < (numElts); i++) {
				skipValue(true, eltType);

			}
			break;
		// Unknown types consume nothing past the header and still return true.
		default:
		}
		return true;
	}

	public void reset() {}

	/**
	 * Charges bytesRead to the frame. If the read passes the frame's end, the next header lies
	 * packetLength bytes past position. It is read, the rest of the array shifts left over it,
	 * limit drops by 4, and the overrun is charged to the new frame. Example: packetLength 3,
	 * bytesRead 4 gives overrun 1 and a header at position+3, and the new packetLength is that
	 * header minus 1. One header is removed per call.
	 */
	public void advancePacket(int packetLength, int bytesRead) throws SQLException {
		if (framingEnabled && !securityActive) {
			int remaining = packetLength - bytesRead;

			if (remaining < 0) {
				// the read runs past the current packet: drop the next packet's length header
				int overrun = Math.abs(remaining);
				int copyPosition = bytesRead - overrun;
				// the read and the next header must both be in the buffer
				if ((limit - position) < bytesRead + 4) {
					ensureAvailable(bytesRead + 4);
				}
				copyPosition += position;
				this.packetLength = (buffer[copyPosition] << 24) | ((buffer[copyPosition + 1] & 0xff) << 16)
						| ((buffer[copyPosition + 2] & 0xff) << 8) | (buffer[copyPosition + 3] & 0xff);

				// The shift runs to the end of the array, not only to limit.
				System.arraycopy(buffer, copyPosition + 4, buffer, copyPosition, (buffer.length - (copyPosition + 4)));
				limit -= 4;
				this.packetLength -= overrun;
			} else {
				this.packetLength = remaining;
			}
		}
	}

}
