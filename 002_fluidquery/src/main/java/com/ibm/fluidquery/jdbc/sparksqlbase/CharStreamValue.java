/*
 * Holds a text column value assembled in a CharStore. resetValue must run before each new value so
 * that stale chars and flags do not carry over, and getString gives null until loaded is set.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.SQLException;

/** A text value read as a stream of chars into chars; loaded tells that chars holds it. */
public abstract class CharStreamValue extends ColumnValue
{
	public CharStore chars;
	public boolean loaded;

	protected CharStreamValue( SparkSQLBaseConnection owner, int typeCode )
	{
		super( owner, typeCode );
	}

	/** Forgets the current value before the next is read. */
	protected void resetValue()
	{
		loaded = false;
		isNull = false;
		if (null != chars)
			chars.clear();
	}

	@Override
	public String getString( int maxLength, ErrorFactory errors ) throws SQLException
	{
		// An unfinished read counts as no value rather than as a partial string.
		if (isNull || !loaded)
			return null;
		return cut( chars.toString(), maxLength );
	}

	@Override
	public void copyFrom( ColumnValue other ) throws SQLException
	{
		super.copyFrom( other );
		CharStreamValue from = (CharStreamValue) other;
		loaded = from.loaded;
		if (null != from.chars)
		{
			// A fresh store, so clearing the source's store later leaves this copy intact.
			chars = new CharStore( from.chars.length(), owner.errorFactory );
			char[] c = from.chars.toString().toCharArray();
			chars.append( c, 0, c.length );
		}
	}
}
