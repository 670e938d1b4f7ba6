/*
 * Maps a driver error number to its message text and SQLState through a fixed table. It serves
 * both as a throwable exception and as the lookup ErrorFactory uses. Numbers missing from the
 * table still work, with SQLState HY000 and a generic text.
 */
package com.ibm.fluidquery.sparksqlutil;

/**
 * A driver error by number. The text comes from the message table below; "{0}" in a text is
 * replaced by the detail. An error that leaves the connection unusable reports SQLState 08S01.
 */
public class ErrorMessage extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Each row is code, SQLState and text; lookups scan the rows in order and stop at the first
	 * match.
	 */
	private static final Object[][] MESSAGES = {
		{ 1001, "08S01", "Connection to the server failed{0}." },
		{ 1018, "08S01", "Communication failure: {0}" },
		{ 1029, "08S01", "Socket timeout while reading from the server." },
		{ 1032, "08S01", "Connection reset: {0}" },
		{ 1033, "HYT00", "Timeout expired." },
		{ 1069, "HYT00", "Call timeout expired." },
		{ 6001, "HY000", "Server error: {0}" },
		{ 6017, "HY000", "Could not buffer the rows of the result set." },
		{ 6024, "22018", "The value cannot be converted to the requested type." },
		{ 6104, "HY000", "The stream has already been read." },
		{ 7001, "08S01", "Protocol out of sync with the server." },
		{ 7002, "HY000", "Column {0} has a type that is not supported." },
	};

	public final int code;
	public final boolean connectionLost;

	public ErrorMessage( int code )
	{
		this( code, null, false );
	}

	public ErrorMessage( int code, boolean connectionLost )
	{
		this( code, null, connectionLost );
	}

	public ErrorMessage( int code, String detail, boolean connectionLost )
	{
		super( format( code, detail ) );
		this.code = code;
		this.connectionLost = connectionLost;
	}

	public String getSQLState()
	{
		// A lost connection reports 08S01 whatever its code's own state, so a 6024 with
		// connectionLost set gives 08S01.
		return connectionLost ? "08S01" : stateOf( code );
	}

	public static String stateOf( int code )
	{
		for (Object[] m : MESSAGES)
			if ((Integer) m[ 0 ] == code)
				return (String) m[ 1 ];
		return "HY000";
	}

	/** The text of the message, with {0} replaced by the detail (or dropped when there is none). */
	public static String format( int code, String detail )
	{
		for (Object[] m : MESSAGES)
			if ((Integer) m[ 0 ] == code)
				return ((String) m[ 2 ]).replace( "{0}", null == detail ? "" : detail );
		// An unknown code gives "Error 9999: detail", or "Error 9999" when there is no detail.
		return "Error " + code + (null == detail ? "" : ": " + detail);
	}
}
