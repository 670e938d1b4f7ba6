package com.ibm.fluidquery.jdbc.sparksql;

import java.sql.SQLException;

/**
 * Implemented by column readers that are positioned with advance before their value is read.
 */
public abstract interface ValueCursor
{
	public abstract int getLength();

	/**
	 * Advances the cursor to the target position.
	 * 
	 * @param target
	 *            The position to advance to.
	 * @param force
	 *            If true, the cursor is only moved to the target position.
	 * 
	 * @return The remaining distance to the target, or 0 when forced.
	 */
	public abstract int advance( int target, boolean force ) throws SQLException;

	/** The type code of the reader's values. */
	public default int typeCode()
	{
		return ((com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue) this).typeCode;
	}
}
