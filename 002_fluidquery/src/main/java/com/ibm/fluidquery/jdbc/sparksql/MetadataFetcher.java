/*
 * The abstract methods are the wire steps a protocol subclass supplies, and the concrete ones put
 * them in order. A connection starts with sendConnectionRequest. Each request calls beginRequest
 * first, so a cursor still holding the socket has its rows moved off it. Reading then switches
 * between the socket reader and a cursor's holder: nextRow and start switch to the holder, while
 * drainResponse, detach and the end of start switch back. The activeCursor, nextCursor and
 * currentCursor of the connection reached through context are the state shared with the cursors.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksql.network.ProtocolConstants;
import com.ibm.fluidquery.jdbc.sparksql.network.SocketInputBuffer;
import com.ibm.fluidquery.jdbc.sparksql.network.SocketOutputBuffer;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.SparkSQLProtocolStatement;
import com.ibm.fluidquery.jdbc.sparksqlbase.ConnectionProperties;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The requests of one connection and the reading of their results. A subclass speaks the server's
 * protocol; the row logic here drives it: a batch is fetched, then each row is decoded by the
 * column readers. Rows still unread on the socket when another request goes out are parked in a
 * BufferedInput that their cursor keeps.
 */
public abstract class MetadataFetcher
{
	/**
	 * Must be set before any concrete method runs, because implConnection casts its connection to
	 * SparkSQLImplConnection.
	 */
	public ConnectionContext context;
	/**
	 * The reader in use: the socket's reader, or a cursor's parked holder while that cursor is
	 * being read.
	 */
	public PacketReader reader;
	public SocketOutputBuffer writer;
	public final Options options = new Options();

	/** How names are fetched: 2 lists them for a pattern match. */
	public static class Options
	{
		public int mode;
	}

	public abstract void setReader( SocketInputBuffer reader );

	public abstract void closeOperation() throws SQLException;

	public abstract void fetchChunk( RowCursor cursor, int flowControl, int offset, boolean noMetadata ) throws SQLException;

	public abstract void executeStatement( String sql ) throws SQLException;

	public abstract int describeTable( String table, ArrayList<String> columns, ArrayList<String> types,
			ArrayList<String> topLevels, boolean fullDescribe ) throws SQLException;

	public abstract int fetchResults( int fetchSize ) throws SQLException;

	public abstract void getResultSetMetadata() throws SQLException;

	public abstract int showObjects( String objectKind, ArrayList<String> objects ) throws SQLException;

	public abstract void finishRequest() throws SQLException;

	public abstract void readRowSetHeader( boolean finalPacket ) throws SQLException;

	public abstract void validateColumnTypes( boolean finalPacket ) throws SQLException;

	public abstract int readRows( QueryResult queryResult, int rowLimit ) throws SQLException;

	public abstract int skipRows( QueryResult queryResult, int maxRows ) throws SQLException;

	public abstract SparkSQLProtocolStatement.ResultStream openResultStream( int numberRows ) throws SQLException;

	public abstract void sendCredentials( ConnectionProperties properties ) throws SQLException;

	public abstract boolean isEndOfStream() throws SQLException;

	public abstract void openSession() throws SQLException;

	public abstract void closeSession() throws SQLException;

	public abstract int fetchRowsFromCursor( RowCursor cursor, int numberRows ) throws SQLException;

	protected SparkSQLImplConnection implConnection()
	{
		return (SparkSQLImplConnection) context.connection;
	}

	/** Columnar results (protocol V6 and later) hold a whole batch in the column readers. */
	protected boolean columnar()
	{
		// Compares enum ordinals, so every protocol version declared after V6 also counts as
		// columnar.
		return implConnection().protocolVersion.ordinal() >= ProtocolConstants.ProtocolVersion.QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V6.ordinal();
	}

	/** SASL PLAIN login, then the session. */
	public void sendConnectionRequest() throws SQLException
	{
		sendCredentials( context.connection.credentials );
		// If the stream has not ended after the credentials, the connection's error 7001 is thrown
		// and no session is opened.
		if (!isEndOfStream())
			throw writer.connection.errors.create( 7001 );
		openSession();
	}

	/** Reads the cursor's unread rows off the socket, then ends its operation. */
	public void processResponse( RowCursor cursor, int rows, int status, boolean requireKey ) throws SQLException
	{
		// With reader mode 0, each unread row is validated and the last one is flagged true (for
		// rows = 3: false, false, true), then the operation is closed; in any other mode
		// drainResponse takes back the connection's reader.
		if (0 == reader.mode)
		{
			while (0 < rows--)
				validateColumnTypes( 0 == rows );
			finishResponse();
		}
		else
		{
			drainResponse( writer.connection.getReader() );
		}
	}

	/**
	 * Asks for the next batch of the active cursor. Returns its row count; columnar results give 1
	 * while a batch is pending, and its first row tells the cursor the rest.
	 */
	public int fetchRows( int fetchSize ) throws SQLException
	{
		SparkSQLImplConnection connection = implConnection();
		RowCursor cursor = connection.activeCursor;
		// A new batch comes from the socket, so the cursor's parked holder is dropped.
		connection.nextCursor = cursor;
		cursor.holder = null;
		return fetchResults( fetchSize );
	}

	/** Positions the column readers on the cursor's next row. */
	public void nextRow( boolean lastInBatch ) throws SQLException
	{
		RowCursor cursor = implConnection().activeCursor;
		implConnection().nextCursor = cursor;
		// A cursor with parked rows is read from its holder, and reader stays switched until
		// another method switches it back.
		if (null != cursor.holder)
			reader = cursor.holder;
		readRowSetHeader( lastInBatch );
		// the first row of a columnar batch reads it whole: the cursor learns its other rows
		if (columnar() && 0 == cursor.rowOffset())
			cursor.remaining = cursor.lastRow;
	}

	/**
	 * Before another request uses the socket, the current cursor's unread rows are parked in a
	 * BufferedInput that the cursor reads them from later.
	 */
	public void flushPendingRows() throws SQLException
	{
		SparkSQLImplConnection connection = implConnection();
		RowCursor cursor = connection.currentCursor;
		connection.currentCursor = null;
		// Only a non-columnar cursor that has rows left and none parked is drained, because a
		// columnar batch already sits in the column readers. currentCursor is cleared first, so a
		// cursor is flushed only once.
		if (null != cursor && !columnar() && 0 < cursor.remaining && null == cursor.holder)
		{
			// fetchRowsFromCursor leaves reader on the copied rows; that reader becomes the
			// cursor's holder, and the socket reader is put back for the coming request.
			PacketReader socketReader = reader;
			connection.activeCursor = cursor;
			fetchRowsFromCursor( cursor, cursor.remaining );
			cursor.holder = reader;
			reader = socketReader;
		}
	}

	public void beginRequest() throws SQLException
	{
		flushPendingRows();
	}

	/** The rows are all read: the operation is closed. */
	public void finishResponse() throws SQLException
	{
		closeOperation();
	}

	/** Parked rows need no reading; the socket reader is taken back and the operation closed. */
	public void drainResponse( PacketReader socketReader ) throws SQLException
	{
		reader = socketReader;
		closeOperation();
	}

	/** The result is done with: its operation is closed. */
	public void close() throws SQLException
	{
		// resultState 0 means the context no longer has a pending result.
		context.resultState = 0;
		closeOperation();
	}

	/** A metadata call's result is pending: its columns are read and bound. */
	public void reset() throws SQLException
	{
		// The metadata must be read first, because bindColumns builds the row set from columnList.
		getResultSetMetadata();
		context.bindColumns();
	}

	/** Reading goes back to the given socket reader. */
	public void detach( PacketReader socketReader )
	{
		reader = socketReader;
	}

	/** A cursor that is reopened gives up its unread rows. */
	public void start( RowCursor cursor, int remaining, int fetchSize, boolean hasMore ) throws SQLException
	{
		if (null != cursor.holder)
			reader = cursor.holder;
		processResponse( cursor, remaining, fetchSize, hasMore );
		// Reading always ends on the connection's own reader, whether or not the holder was used.
		reader = writer.connection.getReader();
	}

	/** Frees the socket from a cursor; its unread rows are parked. Returns the rows still to read. */
	public int release( RowCursor cursor, int remaining ) throws SQLException
	{
		// Only the cursor that still holds the socket needs its rows parked; the count is returned
		// unchanged.
		if (implConnection().currentCursor == cursor)
			flushPendingRows();
		return remaining;
	}

	/**
	 * Reads the next length-prefixed value into the holder, growing its array as needed. Returns
	 * the position read up to, one before the target.
	 */
	public int readTo( BufferHolder holder, int target ) throws SQLException
	{
		int length = reader.readInt();
		// The array is reused when it is large enough, so data can be longer than the value: a
		// 100-byte array holding a 10-byte value keeps length 10. The result is always target - 1.
		if (null == holder.data || holder.data.length < length)
			holder.data = new byte[ length ];
		reader.readBytes( holder.data, 0, length );
		holder.length = length;
		return target - 1;
	}

	/** Moves to the target value: it is read into the holder. */
	public void skipTo( BufferHolder holder, int target ) throws SQLException
	{
		// Reads the value the same way as readTo and ignores the position it returns.
		readTo( holder, target );
	}

	/** The SQLState of a server message: syntax 42000, missing object 42S02, else HY000. */
	public String sqlStateFor( SparkSQLImplConnection connection, String message )
	{
		if (null == message)
			return "HY000";
		// Checks run in order on the lower-cased text, so "Table not found: syntax" gives 42S02,
		// not 42000.
		String m = message.toLowerCase();
		if (m.contains( "not found" ) || m.contains( "does not exist" ))
			return "42S02";
		if (m.contains( "parse" ) || m.contains( "syntax" ) || m.contains( "compiling" ))
			return "42000";
		return "HY000";
	}
}
