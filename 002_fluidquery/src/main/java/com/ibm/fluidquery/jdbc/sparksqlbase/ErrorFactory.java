/*
 * Turns driver error numbers, server errors and caught exceptions into SQLExceptions. The message
 * and the default SQLState both come from ErrorMessage's table, so create(6024) gives SQLState
 * 22018 with vendor code 6024.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import com.ibm.fluidquery.sparksqlutil.ErrorMessage;

import java.sql.SQLException;

/**
 * Makes the driver's SQLExceptions: the vendor code is the driver's error number, the text comes
 * from ErrorMessage.
 */
public class ErrorFactory
{
	public SQLException create( int code )
	{
		return create( code, (String) null );
	}

	/** The detail fills the message's {0}. */
	public SQLException create( int code, String detail )
	{
		return new SQLException( ErrorMessage.format( code, detail ), ErrorMessage.stateOf( code ), code );
	}

	public SQLException create( int code, String[] details )
	{
		// Only the first detail fills the message; the rest are dropped.
		return create( code, null == details || 0 == details.length ? null : details[ 0 ] );
	}

	/** A server error: its text, SQLState and the server's own code. */
	public SQLException create( int code, String[] details, String state, int vendorCode )
	{
		return new SQLException( ErrorMessage.format( code, null == details || 0 == details.length
				? null : details[ 0 ] ), null == state ? ErrorMessage.stateOf( code ) : state, vendorCode );
	}

	public SQLException create( ErrorMessage error )
	{
		return new SQLException( error.getMessage(), error.getSQLState(), error.code, error );
	}

	public SQLException create( Exception e )
	{
		return wrap( e );
	}

	public SQLException create( Exception e, String state )
	{
		// SQLExceptions pass through unchanged, keeping their own state and code.
		if (e instanceof SQLException)
			return (SQLException) e;
		if (e instanceof ErrorMessage)
			return create( (ErrorMessage) e );
		// Any other exception keeps its message, or "null" when it has none, and is set as the
		// cause.
		return new SQLException( String.valueOf( e.getMessage() ), state, e );
	}

	public SQLException wrap( Exception e )
	{
		return create( e, "HY000" );
	}
}
