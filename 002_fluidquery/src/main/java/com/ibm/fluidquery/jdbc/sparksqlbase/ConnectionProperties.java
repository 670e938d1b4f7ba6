/*
 * Stores connection settings in a Properties whose lookups ignore case, so callers and the socket
 * factory can ask for "user" or "USER" alike. set reuses the spelling already stored, so one name
 * never appears twice under different cases.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.util.Properties;

/**
 * The settings of one connection, by name (serverName, portNumber, user, password,
 * ENCRYPTIONMETHOD, ...). Names are matched without regard to case.
 */
public class ConnectionProperties
{
	/** Read without regard to case by the socket factory too, which is handed them. */
	private final Properties options = new Properties()
	{
		private static final long serialVersionUID = 1L;

		@Override
		public String getProperty( String name )
		{
			String known = find( name );
			// The stored spelling is looked up first because the Properties table itself compares
			// keys exactly.
			return null == known ? null : super.getProperty( known );
		}
	};

	public ConnectionProperties( Properties given )
	{
		// When the given names differ only in case, the one iterated last wins.
		if (null != given)
			for (String name : given.stringPropertyNames())
				set( name, given.getProperty( name ) );
	}

	public void set( String name, String value )
	{
		String known = find( name );
		// set("User", "a") followed by set("USER", "b") leaves one key "User" holding "b"; a new
		// name keeps the caller's spelling.
		options.setProperty( null == known ? name : known, value );
	}

	public String get( String name )
	{
		return options.getProperty( name );
	}

	private String find( String name )
	{
		for (String known : options.stringPropertyNames())
			if (known.equalsIgnoreCase( name ))
				return known;
		return null;
	}

	public Properties getOptions()
	{
		return options;
	}

	public char[] getUser()
	{
		String user = get( "user" );
		return null == user ? null : user.toCharArray();
	}

	public char[] getPassword()
	{
		String password = get( "password" );
		return null == password ? null : password.toCharArray();
	}
}
