/*
 * A short column value with no owning connection that stays NULL until set. setInt keeps only the
 * low 16 bits, so 70000 becomes 4464.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.Connection;

/** A short value that a metadata cursor sets itself. */
public class ShortValue extends BaseShortColumn
{
	public ShortValue( Connection connection )
	{
		super( null, java.sql.Types.SMALLINT );
		isNull = true;
	}

	public void set( short value )
	{
		this.value = value;
		isNull = false;
	}

	@Override
	public void setInt( int value )
	{
		set( (short) value );
	}
}
