/*
 * Encodes a prefix of a byte array as upper-case hex via Commons Codec.
 */
package com.ibm.fluidquery.mongodbutil;

import org.apache.commons.codec.binary.Hex;

/**
 * Hexadecimal text of byte arrays.
 */
public final class HexCodec {
	private HexCodec() {
	}

	/** Encodes the first length bytes as upper case hexadecimal text. */
	public static String encode(byte[] bytes, int length) {
		byte[] part = bytes;
		// Copies only for a shorter prefix: length 1 over bytes 1 and 255 gives 01, and a length
		// past the array throws from arraycopy.
		if (length != bytes.length) {
			part = new byte[length];
			System.arraycopy(bytes, 0, part, 0, length);
		}
		return Hex.encodeHexString(part, false);
	}
}
