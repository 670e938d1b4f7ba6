/*
 * Holds text in a fixed char array sized at construction. Only the first charLength chars count,
 * and getString may cut them to a maximum.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.SQLException;

/** A text value held as chars; charLength of them are the value. */
public abstract class BaseStringData extends ColumnValue
{
	public char[] chars;
	public int charLength;

	protected BaseStringData( SparkSQLBaseConnection owner, int typeCode, int maxLength )
	{
		super( owner, typeCode );
		chars = new char[ Math.max( 0, maxLength ) ];
	}

	@Override
	public String getString( int maxLength, ErrorFactory errors ) throws SQLException
	{
		if (isNull)
			return null;
		// A maxLength of 0 or less takes all charLength chars. With charLength 10, maxLength 4
		// gives 4 chars, while maxLength 20 gives all 10.
		int n = (0 < maxLength && maxLength < charLength) ? maxLength : charLength;
		return new String( chars, 0, n );
	}
}
