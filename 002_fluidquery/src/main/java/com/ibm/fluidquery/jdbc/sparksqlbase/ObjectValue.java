/*
 * Wraps the Java object that a getObject call returns. create promotes date and timestamp text to
 * java.sql types and falls back to the plain String when parsing fails.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.Date;
import java.sql.Timestamp;

/** A value as the Java object getObject returns. */
public class ObjectValue
{
	public final Object value;

	public ObjectValue( Object value )
	{
		this.value = value;
	}

	/** Date or timestamp text becomes a Date or Timestamp; other text stays a String. */
	public static ObjectValue create( String text, SparkSQLBaseConnection owner )
	{
		try
		{
			if (10 == text.length())
				return new ObjectValue( Date.valueOf( text ) );
			// Indexes 4 and 13 are the first dash and the first colon of yyyy-mm-dd hh:mm:ss, so
			// other text of 19 or more characters is left as text.
			if (19 <= text.length() && '-' == text.charAt( 4 ) && ':' == text.charAt( 13 ))
				return new ObjectValue( Timestamp.valueOf( text ) );
		}
		catch (IllegalArgumentException notDateText)
		{
			// kept as text
		}
		return new ObjectValue( text );
	}

	public static ObjectValue createPlain( String text )
	{
		return new ObjectValue( text );
	}
}
