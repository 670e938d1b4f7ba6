/*
 * Serves the JDBC getters over a RowCursor. Each getter first checks isNull, which treats a column
 * past width as NULL, then asks the column's ColumnValue for the wanted Java type. getObject picks
 * the getter by the column's declared SQL type. Closing the cursor that is still the connection's
 * currentCursor also closes the fetcher's server operation; any other cursor closes only locally.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.base.BaseColumnInfo;
import com.ibm.fluidquery.jdbc.base.BaseDatabaseMetaData;
import com.ibm.fluidquery.jdbc.base.ResultCursor;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * The rows of a RowCursor as the JDBC result set reads them: each typed getter is the getter of the
 * column's value class. A metadata cursor gives the first width columns of its JDBC layout; the
 * others are NULL.
 */
public class SparkSQLResultCursor extends ResultCursor
{
	final SparkSQLImplConnection connection;
	final RowCursor cursor;
	final BaseColumnInfo[] columns;
	/**
	 * Columns up to width come from the cursor; the rest of the layout is always NULL.
	 */
	final int width;
	final ErrorFactory errors;

	SparkSQLResultCursor( SparkSQLImplConnection connection, RowCursor cursor, BaseColumnInfo[] columns, int width )
	{
		this.connection = connection;
		this.cursor = cursor;
		this.columns = columns;
		this.width = width;
		this.errors = connection.errorFactory;
	}

	SparkSQLResultCursor( SparkSQLImplConnection connection, RowCursor cursor, String[] layout, int width )
	{
		// The layout's names become column descriptions, and width tells how many of them the
		// cursor fills.
		this( connection, cursor, BaseDatabaseMetaData.layout( layout ), width );
	}

	/** The value of the column in the current row; null stands for NULL. */
	private ColumnValue value( int column ) throws SQLException
	{
		// Past width no value exists: for getTables, width 10, column 11 gives null, so isNull is
		// true.
		return column > width ? null : cursor.getValue( column, 0 );
	}

	@Override
	public int getColumnCount()
	{
		return columns.length;
	}

	@Override
	public BaseColumnInfo getColumnInfo( int column )
	{
		// JDBC columns count from 1 and the array from 0.
		return columns[ column - 1 ];
	}

	@Override
	public boolean next() throws SQLException
	{
		return cursor.next( 0 );
	}

	/** A statement's operation still open on the server is closed with its rows. */
	@Override
	public void close() throws SQLException
	{
		// Only the connection's current cursor owns the open server operation. Nulling
		// currentCursor means a second close does not close the fetcher again.
		if (connection.currentCursor == cursor)
		{
			connection.fetcher.close();
			connection.currentCursor = null;
		}
		cursor.close();
	}

	@Override
	public boolean isNull( int column ) throws SQLException
	{
		ColumnValue v = value( column );
		return null == v || v.isNull();
	}

	@Override
	public Object getObject( int column ) throws SQLException
	{
		// A NULL column returns null here, before the switch, so no zero is boxed for it.
		if (isNull( column ))
			return null;
		// TINYINT and SMALLINT come back as Integer, and REAL as Float; TIME and every type not
		// listed fall to getString.
		switch (columns[ column - 1 ].sqlType)
		{
		case Types.BIT:
		case Types.BOOLEAN: return getBoolean( column );
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER: return getInt( column );
		case Types.BIGINT: return getLong( column );
		case Types.REAL: return getFloat( column );
		case Types.FLOAT:
		case Types.DOUBLE: return getDouble( column );
		case Types.DECIMAL:
		case Types.NUMERIC: return getBigDecimal( column );
		case Types.DATE: return getDate( column, null );
		case Types.TIMESTAMP: return getTimestamp( column, null );
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY: return getBytes( column );
		default: return getString( column );
		}
	}

	@Override
	public String getString( int column ) throws SQLException
	{
		// A maxLength of -1 asks for the whole text, uncut.
		return isNull( column ) ? null : value( column ).getString( -1, errors );
	}

	@Override
	public boolean getBoolean( int column ) throws SQLException
	{
		// NULL reads as false, in the way the numeric getters below give 0.
		return !isNull( column ) && value( column ).getBoolean( errors );
	}

	@Override
	public byte getByte( int column ) throws SQLException
	{
		return isNull( column ) ? 0 : value( column ).getByte( errors );
	}

	@Override
	public short getShort( int column ) throws SQLException
	{
		return isNull( column ) ? 0 : value( column ).getShort( errors );
	}

	@Override
	public int getInt( int column ) throws SQLException
	{
		return isNull( column ) ? 0 : value( column ).getInt( errors );
	}

	@Override
	public long getLong( int column ) throws SQLException
	{
		return isNull( column ) ? 0 : value( column ).getLong( errors );
	}

	@Override
	public float getFloat( int column ) throws SQLException
	{
		return isNull( column ) ? 0 : value( column ).getFloat( errors );
	}

	@Override
	public double getDouble( int column ) throws SQLException
	{
		return isNull( column ) ? 0 : value( column ).getDouble( errors );
	}

	@Override
	public BigDecimal getBigDecimal( int column ) throws SQLException
	{
		return isNull( column ) ? null : value( column ).getBigDecimal( errors );
	}

	@Override
	public byte[] getBytes( int column ) throws SQLException
	{
		// The connection's converter goes with the call, and Integer.MAX_VALUE sets no length
		// limit.
		return isNull( column ) ? null : value( column ).readBytes( Integer.MAX_VALUE, connection.converter, errors );
	}

	@Override
	public Date getDate( int column, Calendar calendar ) throws SQLException
	{
		if (isNull( column ))
			return null;
		// Without a calendar the value's own date reading is used; with one, the calendar is
		// passed on.
		return null == calendar ? value( column ).getDate( column, errors ) : value( column ).getDate( column, calendar, errors );
	}

	@Override
	public Time getTime( int column, Calendar calendar ) throws SQLException
	{
		if (isNull( column ))
			return null;
		return null == calendar ? value( column ).getTime( column, errors ) : value( column ).getTime( column, calendar, errors );
	}

	@Override
	public Timestamp getTimestamp( int column, Calendar calendar ) throws SQLException
	{
		// Without a calendar, a Calendar.getInstance() in the JVM's default zone and locale is
		// used.
		return isNull( column ) ? null : value( column ).getTimestamp( null == calendar ? Calendar.getInstance() : calendar, errors );
	}
}
