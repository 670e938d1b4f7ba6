/*
 * Decodes a byte range as UTF-8 through one reused CharsetDecoder, turning both bad ranges and bad
 * bytes into UtilException.
 */
package com.ibm.fluidquery.mongodbutil;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Decodes the UTF-8 text of BSON strings held in reply buffers. Malformed bytes are reported, not
 * replaced. One decoder belongs to one connection, so it is not shared between threads.
 */
public class StringDecoder {
	private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
			.onMalformedInput(CodingErrorAction.REPORT)
			.onUnmappableCharacter(CodingErrorAction.REPORT);

	/**
	 * @param bytes buffer holding the text
	 * @param offset first byte of the text
	 * @param length number of bytes
	 * @return the decoded text
	 * @throws UtilException when the bytes are not valid UTF-8 or the range is outside the buffer
	 */
	public String decode(byte[] bytes, int offset, int length) throws UtilException {
		// Checked before wrapping so that bad bounds surface as UtilException. For example, offset
		// 3 and length 4 in 6 bytes fails since 7 > 6, while length 0 decodes to an empty string.
		if (offset < 0 || length < 0 || offset + length > bytes.length) {
			throw new UtilException("Invalid string range " + offset + "+" + length + " in " + bytes.length + " bytes");
		}
		try {
			// reset clears any state a previous call left, even a failed one, before the whole
			// range is decoded in one pass.
			return decoder.reset().decode(ByteBuffer.wrap(bytes, offset, length)).toString();
		} catch (CharacterCodingException e) {
			throw new UtilException("Invalid UTF-8 string: " + e.getMessage(), e);
		}
	}
}
