/*
 * Encodes and decodes text in one charset, replacing bad or unmappable input instead of failing.
 * Whole values use the one-shot encode and decode. A value arriving in pieces goes through the
 * piecewise decode, which keeps the trailing bytes of a cut character in pending and prepends them
 * to the next piece until a call with last set flushes and resets. One converter carries that
 * state, so the pieces of one value must be decoded in order before another value starts, and
 * reset discards a value given up midway.
 */
package com.ibm.fluidquery.sparksqlutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Converts between chars and the bytes of one character set. A value may be decoded in pieces:
 * the bytes of a character cut at the end of one piece are kept for the next.
 */
public class Converter
{
	private final Charset charset;
	private final CharsetDecoder decoder;
	private final CharsetEncoder encoder;
	private byte[] pending = new byte[ 8 ];
	private int pendingCount;

	public Converter( Charset charset )
	{
		this.charset = charset;
		decoder = charset.newDecoder().onMalformedInput( CodingErrorAction.REPLACE )
				.onUnmappableCharacter( CodingErrorAction.REPLACE );
		encoder = charset.newEncoder().onMalformedInput( CodingErrorAction.REPLACE )
				.onUnmappableCharacter( CodingErrorAction.REPLACE );
	}

	public int maxBytesPerChar()
	{
		// Rounded up to whole bytes; the UTF-8 encoder reports 3.0, which gives 3.
		return (int) Math.ceil( encoder.maxBytesPerChar() );
	}

	public int encode( String s, byte[] target, int offset ) throws ErrorMessage
	{
		return encode( s.toCharArray(), 0, s.length(), target, offset );
	}

	public int encode( char[] source, int offset, int count, byte[] target, int targetOffset )
			throws ErrorMessage
	{
		ByteBuffer out = ByteBuffer.wrap( target, targetOffset, target.length - targetOffset );
		encoder.reset();
		CoderResult r = encoder.encode( CharBuffer.wrap( source, offset, count ), out, true );
		// A target too small for the text overflows and raises 6017; flush must also finish in
		// underflow.
		if (!r.isUnderflow() || !encoder.flush( out ).isUnderflow())
			throw new ErrorMessage( 6017 );
		return out.position() - targetOffset;
	}

	public String decode( byte[] source, int offset, int count ) throws ErrorMessage
	{
		try
		{
			return decoder.reset().decode( ByteBuffer.wrap( source, offset, count ) ).toString();
		}
		catch (CharacterCodingException e)
		{
			throw new ErrorMessage( 6024 );
		}
	}

	/** Forgets the bytes kept from an earlier piece. */
	public void reset()
	{
		decoder.reset();
		pendingCount = 0;
	}

	/**
	 * Decodes one piece of a value into target and returns the number of chars written. Unless
	 * last is set, the bytes of a character that the piece cuts are kept for the next call.
	 */
	public int decode( byte[] source, int offset, int count, char[] target, int targetOffset,
			int maxChars, boolean last ) throws ErrorMessage
	{
		if (null == source) // no bytes: only what is kept is finished
			source = new byte[ 0 ];
		ByteBuffer in;
		if (0 < pendingCount)
		{
			// Kept bytes go first: UTF-8 é is C3 A9, so a piece ending in C3 leaves that byte
			// pending, and the next piece starting with A9 completes the character.
			byte[] joined = new byte[ pendingCount + count ];
			System.arraycopy( pending, 0, joined, 0, pendingCount );
			System.arraycopy( source, offset, joined, pendingCount, count );
			in = ByteBuffer.wrap( joined );
			pendingCount = 0;
		}
		else
		{
			in = ByteBuffer.wrap( source, offset, count );
		}
		CharBuffer out = CharBuffer.wrap( target, targetOffset,
				Math.max( 0, Math.min( maxChars, target.length - targetOffset ) ) );
		CoderResult r = decoder.decode( in, out, last );
		// Output is capped by maxChars and by the room left in target; overflow raises 6017.
		if (r.isOverflow())
			throw new ErrorMessage( 6017 );
		if (last)
		{
			decoder.flush( out );
			// Resets after the final piece so the next value starts without decoder state.
			decoder.reset();
		}
		else
		{
			// Bytes the decoder left unread form an incomplete character; pending is enlarged when
			// they exceed its current size.
			pendingCount = in.remaining();
			if (pending.length < pendingCount)
				pending = new byte[ pendingCount ];
			in.get( pending, 0, pendingCount );
		}
		return out.position() - targetOffset;
	}

	public Charset getCharset()
	{
		return charset;
	}
}
