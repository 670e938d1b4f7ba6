/*
 * Holds text of any length in a CharStore. prepareValue clears the flags before each row, and
 * getString returns null until the reader has filled charData and set hasData.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.SQLException;

/**
 * A text value of any length, decoded into charData when it is read. hasData tells that charData
 * holds the current value.
 */
public abstract class BaseLongStringData extends ColumnValue
{
	public CharStore charData;
	public boolean hasData;

	protected BaseLongStringData( SparkSQLBaseConnection owner, int typeCode )
	{
		super( owner, typeCode );
	}

	/** Readies the value for the chars of the next row. */
	protected void prepareValue()
	{
		// Both flags are cleared, so a value left unread reads as null and not as the previous
		// row's text.
		hasData = false;
		isNull = false;
	}

	@Override
	public String getString( int maxLength, ErrorFactory errors ) throws SQLException
	{
		if (isNull || !hasData)
			return null;
		// The text is cut to maxLength; -1 from the result cursor asks for all of it.
		return cut( charData.toString(), maxLength );
	}
}
