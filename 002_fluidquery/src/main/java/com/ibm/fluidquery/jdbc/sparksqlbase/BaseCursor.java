/*
 * Sets the base state for result cursors: init links the statement context and its error factory,
 * bindSource records the rows the source holds, and open and close switch the opened flag.
 * Subclasses supply row stepping, value access and fetch sizing, and write and read parked rows as
 * a header and a body on a RandomAccessFile.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * A cursor over the rows of a result. Rows that a cursor parks on disk are written and read as a
 * header and a body by its subclass.
 */
public abstract class BaseCursor
{
	/** The kind of cursor (0 rows of a statement, 2 and 4 metadata). */
	public int type;
	/** The statement context the cursor runs in. */
	public BaseConnectionContext info;
	/** Conversion context for the values read. */
	public ErrorFactory errorFactory;
	/** Rows the source still holds for this cursor when it was bound. */
	protected int sourceRows;
	protected boolean opened;

	/**
	 * Must run before use: errorFactory is taken from the context's connection, so info.connection
	 * must already be set.
	 */
	public void init( BaseConnectionContext info )
	{
		this.info = info;
		this.errorFactory = info.connection.errorFactory;
	}

	public void bindSource( int rows )
	{
		sourceRows = rows;
	}

	public void open() throws SQLException
	{
		opened = true;
	}

	/**
	 * Returns the cursor to its unbound state, with no source rows and not open.
	 */
	public void reset()
	{
		opened = false;
		sourceRows = 0;
	}

	public void close() throws SQLException
	{
		// finish runs before the flag is cleared, so a subclass still sees the cursor as open
		// while finishing.
		finish();
		opened = false;
	}

	public int getType()
	{
		return type;
	}

	public abstract void finish() throws SQLException;

	public abstract boolean next( int maxRows ) throws SQLException;

	/** The value of a column (1-based) of the current row. */
	public abstract ColumnValue getValue( int column, int row ) throws SQLException;

	/**
	 * A requested size of 0 or less is never passed by SparkSQLImplStatement.
	 */
	public abstract void computeFetchSize( int requestedSize );

	protected abstract boolean isAvailable( int locator ) throws SQLException;

	public abstract RecordHeader readHeader( RandomAccessFile file ) throws SQLException, IOException;

	public abstract RecordBody readBody( RandomAccessFile file ) throws SQLException, IOException;

	public abstract void writeHeader( RandomAccessFile file, RecordHeader header ) throws SQLException, IOException;

	public abstract void writeBody( RandomAccessFile file, RecordBody body ) throws SQLException, IOException;
}
