/*
 * Base of all column values: it holds the NULL flag, length and type code, and derives every typed
 * getter from the subclass's getString. Numeric getters parse the trimmed text as a BigDecimal and
 * then narrow it, and the date and time getters parse JDBC escape text. Each failed parse or
 * narrowing becomes error 6024 through the given ErrorFactory, or through a fresh one when none is
 * given. Setters and copy throw 6024 here, so only subclasses that override them accept values.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import com.ibm.fluidquery.sparksqlutil.Converter;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * One value of a result column. A subclass holds the value in its own form and gives it as a
 * string; the typed getters here convert that string, and a subclass overrides those its form
 * gives directly. A conversion that fails raises error 6024.
 */
public abstract class ColumnValue
{
	/** The connection the value belongs to. */
	public SparkSQLBaseConnection owner;
	public boolean isNull;
	public int length;
	/**
	 * The java.sql.Types code the subclass passes, such as Types.VARCHAR for StringValue.
	 */
	public int typeCode;

	protected ColumnValue( SparkSQLBaseConnection owner, int typeCode )
	{
		this.owner = owner;
		this.typeCode = typeCode;
	}

	public boolean isNull()
	{
		return isNull;
	}

	public void setNull()
	{
		isNull = true;
	}

	/** The value as text, cut to maxLength chars when maxLength is positive; null when NULL. */
	public abstract String getString( int maxLength, ErrorFactory errors ) throws SQLException;

	public String getText( int maxLength, ErrorFactory errors ) throws SQLException
	{
		// Cuts a second time so the result is bounded even when a subclass's getString returns
		// longer text.
		return cut( getString( maxLength, errors ), maxLength );
	}

	/** The text cut to maxLength chars when maxLength is positive. */
	protected static String cut( String s, int maxLength )
	{
		// cut("abcdef", 3) gives "abc"; a maxLength of 0 or less, a shorter text, or null returns
		// s unchanged.
		return (null != s && 0 < maxLength && s.length() > maxLength) ? s.substring( 0, maxLength ) : s;
	}

	/** The value as a precision or length (an int); 0 when NULL. */
	public int precision( ErrorFactory errors ) throws SQLException
	{
		// Goes through getInt, so NULL gives 0 and a value beyond int range raises 6024.
		return getInt( errors );
	}

	public ColumnValue copy() throws SQLException
	{
		// Values that do not override copy cannot be duplicated and report 6024.
		throw owner.errorFactory.create( 6024 );
	}

	/** Takes the value of another value of the same class. */
	public void copyFrom( ColumnValue other ) throws SQLException
	{
		isNull = other.isNull;
		length = other.length;
	}

	private String text( ErrorFactory errors ) throws SQLException
	{
		// -1 asks for the whole text; trimming lets padded values such as " 42 " parse.
		String s = getString( -1, errors );
		return null == s ? null : s.trim();
	}

	protected SQLException conversionError( ErrorFactory errors )
	{
		// Falls back to a new factory so that getters called with null errors still raise a proper
		// SQLException.
		return (null == errors ? new ErrorFactory() : errors).create( 6024 );
	}

	public BigDecimal getBigDecimal( ErrorFactory errors ) throws SQLException
	{
		String s = text( errors );
		try
		{
			return null == s ? null : new BigDecimal( s );
		}
		catch (NumberFormatException e)
		{
			throw conversionError( errors );
		}
	}

	public DecimalValue getDecimal( int scale, ErrorFactory errors ) throws SQLException
	{
		BigDecimal d = getBigDecimal( errors );
		return null == d ? null : new DecimalValue( d );
	}

	public double getDouble( ErrorFactory errors ) throws SQLException
	{
		BigDecimal d = getBigDecimal( errors );
		return null == d ? 0 : d.doubleValue();
	}

	public float getFloat( ErrorFactory errors ) throws SQLException
	{
		return (float) getDouble( errors );
	}

	public long getLong( ErrorFactory errors ) throws SQLException
	{
		BigDecimal d = getBigDecimal( errors );
		try
		{
			// Truncates toward zero: "12.9" gives 12 and "-12.9" gives -12. A value outside the
			// long range makes longValueExact throw, which is reported as 6024; NULL gives 0.
			return null == d ? 0 : d.setScale( 0, java.math.RoundingMode.DOWN ).longValueExact();
		}
		catch (ArithmeticException e)
		{
			throw conversionError( errors );
		}
	}

	public int getInt( ErrorFactory errors ) throws SQLException
	{
		long v = getLong( errors );
		// The cast round-trip catches overflow: 3000000000 does not survive (int) and raises 6024.
		if (v != (int) v)
			throw conversionError( errors );
		return (int) v;
	}

	public short getShort( ErrorFactory errors ) throws SQLException
	{
		long v = getLong( errors );
		if (v != (short) v)
			throw conversionError( errors );
		return (short) v;
	}

	public byte getByte( ErrorFactory errors ) throws SQLException
	{
		long v = getLong( errors );
		if (v != (byte) v)
			throw conversionError( errors );
		return (byte) v;
	}

	public boolean getBoolean( ErrorFactory errors ) throws SQLException
	{
		String s = text( errors );
		if (null == s)
			return false;
		if (s.equalsIgnoreCase( "true" ))
			return true;
		if (s.equalsIgnoreCase( "false" ))
			return false;
		// Other text counts as a number: "0.0" gives false, "2" gives true, and non-numeric text
		// raises 6024.
		return 0 != getDouble( errors );
	}

	public Timestamp getTimestamp( Calendar calendar, ErrorFactory errors ) throws SQLException
	{
		String s = text( errors );
		if (null == s)
			return null;
		try
		{
			// Ten characters means date-only text yyyy-mm-dd, read as local midnight; longer text
			// must be yyyy-mm-dd hh:mm:ss[.f...].
			Timestamp t = 10 == s.length() ? new Timestamp( Date.valueOf( s ).getTime() ) : Timestamp.valueOf( s );
			return null == calendar ? t : inCalendar( t, calendar );
		}
		catch (IllegalArgumentException e)
		{
			throw conversionError( errors );
		}
	}

	public Date getDate( int index, ErrorFactory errors ) throws SQLException
	{
		return getDate( index, null, errors );
	}

	public Date getDate( int index, Calendar calendar, ErrorFactory errors ) throws SQLException
	{
		Timestamp t = getTimestamp( null, errors );
		if (null == t)
			return null;
		// Going through LocalDate drops the time part, leaving local midnight of the same day.
		Date d = Date.valueOf( t.toLocalDateTime().toLocalDate() );
		return null == calendar ? d : new Date( inCalendar( new Timestamp( d.getTime() ), calendar ).getTime() );
	}

	public Time getTime( int index, ErrorFactory errors ) throws SQLException
	{
		return getTime( index, null, errors );
	}

	public Time getTime( int index, Calendar calendar, ErrorFactory errors ) throws SQLException
	{
		String s = text( errors );
		if (null == s)
			return null;
		// Eight characters is hh:mm:ss read directly, and the calendar does not apply on this
		// path; longer text goes through getTimestamp with the calendar.
		if (8 == s.length())
		{
			try
			{
				return Time.valueOf( s );
			}
			catch (IllegalArgumentException e)
			{
				throw conversionError( errors );
			}
		}
		Timestamp t = getTimestamp( calendar, errors );
		return new Time( t.getTime() );
	}

	/** The same wall-clock time read in the calendar's time zone. */
	protected static Timestamp inCalendar( Timestamp t, Calendar calendar )
	{
		// Clones so the caller's calendar keeps its fields; clear zeroes the milliseconds and any
		// other fields left over from it.
		Calendar c = (Calendar) calendar.clone();
		c.clear();
		java.time.LocalDateTime l = t.toLocalDateTime();
		c.set( l.getYear(), l.getMonthValue() - 1, l.getDayOfMonth(), l.getHour(), l.getMinute(), l.getSecond() );
		Timestamp r = new Timestamp( c.getTimeInMillis() );
		// Nanoseconds are restored because the calendar fields stop at seconds.
		r.setNanos( t.getNanos() );
		return r;
	}

	public ObjectValue getObjectValue( int index, ErrorFactory errors ) throws SQLException
	{
		// Always a plain String, not a date or number; ObjectValue.create is not used here.
		return isNull ? null : ObjectValue.createPlain( getString( -1, errors ) );
	}

	/** The value's bytes in the given character set, at most maxLength of them. */
	public byte[] readBytes( int maxLength, Converter converter, ErrorFactory errors ) throws SQLException
	{
		String s = getString( -1, errors );
		if (null == s)
			return null;
		byte[] b = s.getBytes( null == converter ? java.nio.charset.StandardCharsets.UTF_8 : converter.getCharset() );
		// A maxLength of 0 or less returns all bytes; a positive one keeps just the first
		// maxLength.
		return (0 < maxLength && b.length > maxLength) ? java.util.Arrays.copyOf( b, maxLength ) : b;
	}

	public void setInt( int value ) throws SQLException
	{
		throw owner.errorFactory.create( 6024 );
	}

	public void setString( String value ) throws SQLException
	{
		throw owner.errorFactory.create( 6024 );
	}
}
