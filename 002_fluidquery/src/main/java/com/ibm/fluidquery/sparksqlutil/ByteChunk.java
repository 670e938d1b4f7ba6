/*
 * Collects bytes appended at its end in one array that grows as needed, and reads them back by
 * offset or as an InputStream. count marks the end of valid data and every write advances it.
 * writeAt may patch any byte already written, and reset or set rewind the count so the array is
 * reused.
 */
package com.ibm.fluidquery.sparksqlutil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A growable run of bytes, written at its end and read back through a stream or by offset.
 * Space is taken in blocks of 4 KB.
 */
public class ByteChunk
{
	private static final int BLOCK = 4096;

	private byte[] bytes;
	private int count;

	public ByteChunk()
	{
		this( 1, 1 );
	}

	/** @param blocks the number of 4 KB blocks allocated at first; growBlocks is unused space kept after a reset. */
	public ByteChunk( int blocks, int growBlocks )
	{
		// At least one block: ByteChunk(0, 0) still allocates 4096 bytes.
		bytes = new byte[ Math.max( 1, blocks ) * BLOCK ];
	}

	private void ensure( int more )
	{
		if (count + more > bytes.length)
		{
			// Doubles, or grows to what is needed plus one block: with 4096 bytes full, 10 more
			// gives max(8192, 8202) = 8202.
			byte[] grown = new byte[ Math.max( bytes.length * 2, count + more + BLOCK ) ];
			System.arraycopy( bytes, 0, grown, 0, count );
			bytes = grown;
		}
	}

	public void write( byte[] source, int offset, int length ) throws ErrorMessage
	{
		append( source, offset, length );
	}

	public void append( byte[] source, int offset, int length )
	{
		ensure( length );
		System.arraycopy( source, offset, bytes, count, length );
		count += length;
	}

	public void writeLong( long v ) throws ErrorMessage
	{
		ensure( 8 );
		// Big-endian: the most significant byte goes first, so 1 writes seven zero bytes and then
		// 1.
		for (int shift = 56; shift >= 0; shift -= 8)
			bytes[ count++ ] = (byte) (v >> shift);
	}

	/** Writes one byte at the given offset; at the end offset the chunk grows by it. */
	public void writeAt( int offset, byte b ) throws ErrorMessage
	{
		// An offset past the end would leave a gap, so it raises ErrorMessage 6017.
		if (offset > count)
			throw new ErrorMessage( 6017 );
		if (offset == count)
		{
			ensure( 1 );
			count++;
		}
		bytes[ offset ] = b;
	}

	/** The offset the next write goes to. */
	public int position()
	{
		return count;
	}

	public long length()
	{
		return count;
	}

	/** Empties the chunk, keeping at most the given number of blocks allocated. */
	public void reset( int blocks )
	{
		count = 0;
		// Shrinks only an array larger than the kept size; a smaller one stays as it is.
		if (bytes.length > Math.max( 1, blocks ) * BLOCK)
			bytes = new byte[ Math.max( 1, blocks ) * BLOCK ];
	}

	/** The bytes from the given offset to the end. */
	public byte[] bytesAt( long offset )
	{
		// offset must not exceed the count, or the array size goes negative.
		byte[] tail = new byte[ count - (int) offset ];
		System.arraycopy( bytes, (int) offset, tail, 0, tail.length );
		return tail;
	}

	/** The chunk holds the given bytes; null leaves it empty. */
	public void set( byte[] source )
	{
		count = 0;
		if (null != source)
			append( source, 0, source.length );
	}

	/** Copies length bytes from the given offset; returns the number copied. */
	public int getBytes( long offset, byte[] target, int targetOffset, int length )
	{
		// Copies no more bytes than lie past offset, and never a negative count.
		int n = Math.max( 0, Math.min( length, count - (int) offset ) );
		System.arraycopy( bytes, (int) offset, target, targetOffset, n );
		return n;
	}

	/** A stream over the bytes written so far; it supports mark and reset. */
	public InputStream open()
	{
		// The stream shares the array without copying and ends at the count it had when opened.
		// Later appends are not seen, and a chunk that grows leaves the stream on the old array.
		return new ByteArrayInputStream( bytes, 0, count );
	}
}
