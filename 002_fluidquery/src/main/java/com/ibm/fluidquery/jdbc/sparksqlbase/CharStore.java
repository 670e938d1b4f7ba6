/*
 * Collects chars appended in pieces into one array that grows as needed; clear and reset both only
 * rewind the count and keep the array for the next value.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

/** Chars gathered piece by piece into one growing array. */
public class CharStore
{
	private char[] chars;
	private int count;

	public CharStore( int size, ErrorFactory errors )
	{
		chars = new char[ Math.max( 16, size ) ];
	}

	public void append( char[] source, int offset, int length )
	{
		if (count + length > chars.length)
			chars = java.util.Arrays.copyOf( chars, Math.max( chars.length * 2, count + length ) );
		System.arraycopy( source, offset, chars, count, length );
		count += length;
	}

	public void clear()
	{
		count = 0;
	}

	public void reset()
	{
		count = 0;
	}

	public int length()
	{
		return count;
	}

	@Override
	public String toString()
	{
		return new String( chars, 0, count );
	}
}
