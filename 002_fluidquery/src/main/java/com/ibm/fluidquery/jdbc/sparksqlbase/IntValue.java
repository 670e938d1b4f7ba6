/*
 * An int column value with no owning connection that stays NULL until set is called. setString
 * trims and parses its text, so text that is no int throws NumberFormatException.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.Connection;
import java.sql.SQLException;

/** An int value that a metadata cursor sets itself. */
public class IntValue extends BaseIntColumn
{
	public IntValue( Connection connection )
	{
		super( null, java.sql.Types.INTEGER );
		isNull = true;
	}

	public void set( int value )
	{
		this.value = value;
		isNull = false;
	}

	@Override
	public void setInt( int value )
	{
		set( value );
	}

	@Override
	public void setString( String value ) throws SQLException
	{
		if (null == value)
			setNull();
		else
			set( Integer.parseInt( value.trim() ) );
	}
}
