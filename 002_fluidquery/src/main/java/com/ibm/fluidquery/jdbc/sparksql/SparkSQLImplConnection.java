/*
 * Holds one server session. open reads the properties, builds the socket, picks the protocol
 * object by AuthenticationMethod, logs in and parses the server's version. execute, the metadata
 * calls and close then all go through that one fetcher and the shared ConnectionContext, so open
 * must run first: fetcher, context and socketConnection are set only there. currentCursor marks
 * the cursor whose server operation is still open, and SparkSQLResultCursor.close checks it before
 * closing that operation. The metadata calls wrap their own cursors in SparkSQLResultCursor with
 * the fixed JDBC layouts.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.base.BaseDatabaseMetaData;
import com.ibm.fluidquery.jdbc.base.BaseImplStatement;
import com.ibm.fluidquery.jdbc.base.ResultCursor;
import com.ibm.fluidquery.jdbc.sparksql.imp.SessionProtocol;
import com.ibm.fluidquery.jdbc.sparksql.network.ProtocolConstants;
import com.ibm.fluidquery.jdbc.sparksql.network.SocketConnection;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.SparkSQLProtocolStatement;
import com.ibm.fluidquery.jdbc.sparksqlbase.Arguments;
import com.ibm.fluidquery.jdbc.sparksqlbase.ConnectionProperties;
import com.ibm.fluidquery.jdbc.sparksqlbase.SessionConfig;
import com.ibm.fluidquery.jdbc.sparksqlbase.SparkSQLBaseConnection;
import com.ibm.fluidquery.sparksqlutil.Converter;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

/**
 * One connection to the server. open connects the socket, logs in (SASL PLAIN, or with the
 * credentials in OpenSession when AuthenticationMethod is "none") and opens the session; execute
 * runs a statement and gives the cursor of its rows.
 *
 * Properties read: serverName, portNumber, user, password, ENCRYPTIONMETHOD (SSL), DatabaseName,
 * AuthenticationMethod, LoginTimeout and ReadTimeout (seconds), MaxRows, QueryLimit, and
 * ProtocolVersion (1 to 8, the TCLIService version asked for; 8 when not set: results come in
 * columns from 6 on, in rows below).
 */
public class SparkSQLImplConnection extends SparkSQLBaseConnection
{
	/**
	 * Only the default; open always overwrites it from ProtocolVersion.
	 */
	public ProtocolConstants.ProtocolVersion protocolVersion =
			ProtocolConstants.ProtocolVersion.QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V8;
	/** The database names are qualified with; null for the server's default. */
	public String database;
	/**
	 * The two numbers below are meaningful only while this is true; readServerVersion sets it.
	 */
	public boolean hasServerVersion;
	public int serverMajorVersion;
	public int serverMinorVersion;
	/** The server's version as GetInfo gives it. */
	public String serverVersion;

	/**
	 * The cursor of the last execute that gave rows; it is nulled when that cursor's result set
	 * closes.
	 */
	public RowCursor currentCursor;
	public RowCursor nextCursor;
	public RowCursor activeCursor;
	public Object activeStatement;
	public Object activeResult;

	public SocketConnection socketConnection;
	public PacketReader cachedInput;
	public MetadataFetcher fetcher;
	public ConnectionContext context;
	public SessionConfig sessionConfig = new SessionConfig();
	public Converter converter;

	/** Table types are sent in their short list (TABLE, VIEW, ...) only. */
	public boolean compactMetadata;
	/** The server's default row limit for ORDER BY; -1 for none. */
	public int queryLimit = -1;
	public int maxRows;
	public int stringType = Types.VARCHAR;
	public boolean fractionalTimestamps = true;
	public boolean emptyRemarks = true;
	public boolean useDefaultSchema;
	/**
	 * Built during construction with the initial stringType, so changing stringType later does not
	 * change the "string", "array", "map" and "struct" entries.
	 */
	public TypeRegistry typeRegistry = new TypeRegistry( stringType );

	public void open( Properties properties ) throws SQLException
	{
		credentials = new ConnectionProperties( properties );
		database = credentials.get( "DatabaseName" );
		// The setting counts from 1 while values() counts from 0: ProtocolVersion 8 picks
		// values()[7]. The enum's constants must therefore stay in version order.
		protocolVersion = ProtocolConstants.ProtocolVersion.values()[ intSetting( "ProtocolVersion", 8 ) - 1 ];
		maxRows = intSetting( "MaxRows", 0 );
		queryLimit = intSetting( "QueryLimit", -1 );
		// Seconds to milliseconds: ReadTimeout 30 gives 30000, and an unset value gives 0.
		sessionConfig.readTimeout = intSetting( "ReadTimeout", 0 ) * 1000;

		// An unset read timeout of 0 is passed as -1.
		socketConnection = new SocketConnection( credentials, sessionConfig, errorFactory, this,
				0 == sessionConfig.readTimeout ? -1 : sessionConfig.readTimeout );
		converter = socketConnection.converter;
		context = new ConnectionContext( this );
		// A missing property also selects SASL, since equalsIgnoreCase on null is false; only
		// "none", in any case, selects the other path.
		boolean sasl = !"none".equalsIgnoreCase( credentials.get( "AuthenticationMethod" ) );
		fetcher = sasl ? new SparkSQLProtocolStatement( socketConnection, context )
				: new SessionProtocol( socketConnection, context );
		// The context is built before the fetcher, which takes it, so it learns its fetcher only
		// afterwards.
		context.fetcher = fetcher;
		try
		{
			fetcher.sendConnectionRequest();
			// GetInfo 18, the DBMS_VER string that readServerVersion parses.
			serverVersion = ((SparkSQLProtocolStatement) fetcher).getString( 18 );
			readServerVersion( serverVersion );
		}
		catch (SQLException e)
		{
			// An SQLException from login or the version read closes the socket before it is
			// rethrown.
			socketConnection.close();
			throw e;
		}
	}

	private int intSetting( String name, int otherwise )
	{
		String value = credentials.get( name );
		// The value is trimmed first, so " 30 " reads as 30; a value that is not an integer throws
		// NumberFormatException out of open.
		return null == value ? otherwise : Integer.parseInt( value.trim() );
	}

	/** "major.minor..." as the server's version (GetInfo DBMS_VER). */
	void readServerVersion( String version )
	{
		// A null version leaves the version fields as they were.
		if (null == version)
			return;
		// Dots and hyphens both split: "3.1.2" gives major 3 and minor 1, while "4" gives major 4
		// and minor 0.
		String[] parts = version.trim().split( "[.\\-]" );
		try
		{
			serverMajorVersion = Integer.parseInt( parts[ 0 ] );
			serverMinorVersion = 1 < parts.length ? Integer.parseInt( parts[ 1 ] ) : 0;
			hasServerVersion = true;
		}
		catch (NumberFormatException notNumeric)
		{
			// A first or second part that is not numeric marks the version as unknown.
			hasServerVersion = false;
		}
	}

	/**
	 * Runs a statement. Returns the cursor of its rows, or null when it has no result set.
	 */
	public RowCursor execute( String sql ) throws SQLException
	{
		// Cleared first so that a state left by the previous statement cannot pass for a result
		// set. Only the value 2, set by the fetcher, counts as rows.
		context.resultState = 0;
		fetcher.executeStatement( sql );
		if (2 != context.resultState)
			return null;
		// The metadata must be read and the columns bound before the RowCursor is built over the
		// context.
		fetcher.getResultSetMetadata();
		context.bindColumns();
		RowCursor cursor = new RowCursor( context );
		// A newer execute replaces the earlier cursor, whose close then no longer closes the
		// server operation.
		currentCursor = cursor;
		return cursor;
	}

	public void close() throws SQLException
	{
		try
		{
			// The operation is closed before the session. If either throws, the finally block
			// still closes the socket; if closeOperation throws, closeSession is skipped.
			fetcher.closeOperation();
			fetcher.closeSession();
		}
		finally
		{
			socketConnection.close();
		}
	}

	public String getDefaultSchema()
	{
		// "default" when DatabaseName was not set.
		return null == database ? "default" : database;
	}

	@Override
	public BaseImplStatement createImplStatement()
	{
		return new SparkSQLImplStatement( this );
	}

	/** GetInfo DBMS_NAME. */
	@Override
	public String getServerName() throws SQLException
	{
		return ((SparkSQLProtocolStatement) fetcher).getString( 17 );
	}

	@Override
	public String getServerVersion()
	{
		return serverVersion;
	}

	@Override
	public String getSchema()
	{
		return getDefaultSchema();
	}

	/** show schemas, filtered by the pattern. */
	@Override
	public ResultCursor getSchemas( String catalog, String schemaPattern )
	{
		Arguments args = new Arguments( 2 );
		// The schema pattern is a LIKE pattern, while the catalog at position 2 is matched as
		// given.
		args.set( 1, schemaPattern, true );
		args.set( 2, catalog, false );
		// Width 1: only the first column of the SCHEMAS layout comes from the cursor, and the
		// others read as NULL.
		return new SparkSQLResultCursor( this, new SchemasCursor( context, args ), BaseDatabaseMetaData.SCHEMAS, 1 );
	}

	/** The server's GetTables rows; show tables and describe formatted when the server refuses it. */
	@Override
	public ResultCursor getTables( String catalog, String schemaPattern, String tablePattern, String[] types )
	{
		TableTypeMetaCursor cursor = new TableTypeMetaCursor( arguments( catalog, schemaPattern, tablePattern, types ) );
		// The cursor needs the context before the result cursor can read from it.
		cursor.init( context );
		// Width 10: TABLES columns beyond the tenth read as NULL.
		return new SparkSQLResultCursor( this, cursor, BaseDatabaseMetaData.TABLES, 10 );
	}

	/** The server's GetColumns rows; describe when the server has no type for a column. */
	@Override
	public ResultCursor getColumns( String catalog, String schemaPattern, String tablePattern, String columnPattern )
	{
		ColumnMetaCursor cursor = new ColumnMetaCursor( arguments( catalog, schemaPattern, tablePattern, columnPattern ) );
		cursor.init( context );
		// Width 23 of the COLUMNS layout comes from the cursor.
		return new SparkSQLResultCursor( this, cursor, BaseDatabaseMetaData.COLUMNS, 23 );
	}

	private static Arguments arguments( String catalog, String schemaPattern, String tablePattern, Object last )
	{
		Arguments args = new Arguments( 4 );
		args.set( 1, catalog, false );
		args.set( 2, schemaPattern, true );
		args.set( 3, tablePattern, true );
		// The fourth argument is a pattern only when it is a String, such as getColumns' column
		// pattern; getTables' types array is not.
		args.set( 4, last, last instanceof String );
		return args;
	}
}
