/*
 * Stores metadata call arguments at positions 1 to count, with a pattern flag beside each. check
 * then drops patterns that would match everything.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;


/**
 * The arguments of a metadata call, numbered from 1 (catalog, schema, table, then a column name
 * or the table types), each with a flag that tells whether it is a LIKE pattern.
 */
public class Arguments
{
	private final Object[] values;
	private final boolean[] patterns;

	public Arguments( int count )
	{
		// One extra slot so that positions run from 1 to count; slot 0 is never set by callers.
		values = new Object[ count + 1 ];
		patterns = new boolean[ count + 1 ];
	}

	public void set( int position, Object value, boolean isPattern )
	{
		values[ position ] = value;
		patterns[ position ] = isPattern;
	}

	public Object get( int position )
	{
		// A position past the end reads as null, with no exception.
		return position < values.length ? values[ position ] : null;
	}

	public boolean getBoolean( int position )
	{
		return position < patterns.length && patterns[ position ];
	}

	public void remove( int position )
	{
		values[ position ] = null;
		patterns[ position ] = false;
	}

	/** A pattern of only "%" matches everything and is dropped. */
	public void check()
	{
		// Only a flagged pattern of exactly "%" is removed; a plain "%" is kept as a value.
		for (int i = 1; i < values.length; i++)
			if (patterns[ i ] && "%".equals( values[ i ] ))
				remove( i );
	}
}
