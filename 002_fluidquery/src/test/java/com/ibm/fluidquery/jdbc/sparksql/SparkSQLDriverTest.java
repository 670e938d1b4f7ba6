package com.ibm.fluidquery.jdbc.sparksql;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.fluidquery.jdbc.extensions.DDBulkLoadFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.hive.HiveServerStandIn;

/** The driver's jobs, each through DriverManager against the HiveServer2 stand-in. */
class SparkSQLDriverTest
{
	static HiveServerStandIn server;

	@BeforeAll
	static void start() throws Exception
	{
		server = HiveServerStandIn.start( "hive", "secret" );
		try (Connection c = connect( "" ); Statement s = c.createStatement())
		{
			// One column per type that fetchEveryType reads, with id first so rows can be ordered.
			s.execute( "create table every (id int, b boolean, t tinyint, s smallint, i int, l bigint, f real, d double,"
					+ " dec decimal(10,2), str varchar, vc varchar(20), c char(5), dt date, ts timestamp, bin varbinary(10))" );
			// Even ids get a value in every column; odd ids name only id, so rows 1 and 3 are NULL
			// everywhere else.
			for (int id = 0; id < 5; id++)
				s.execute( 0 == id % 2 ? "insert into every values (" + id + ", true, -7, 300, 70000, 5000000000, 1.5, -2.25,"
						+ " 12.50, 'h\u00e9llo', 'xyz', 'ab', date '2021-03-04', timestamp '2021-03-04 05:06:07.123', X'0102ff')"
						: "insert into every (id) values (" + id + ")" );
		}
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	static Connection connect( String properties ) throws SQLException
	{
		// ReadTimeout=20 is always set, and properties is appended as is, so a non-empty value
		// must start with ';'.
		return DriverManager.getConnection( "jdbc:fluidquery:sparksql://127.0.0.1:" + server.saslPort() + ";ReadTimeout=20"
				+ properties, "hive", "secret" );
	}

	/**
	 * Reads every remaining row's value of the named column, then closes the result set.
	 */
	static List<String> column( ResultSet rs, String name ) throws SQLException
	{
		List<String> values = new ArrayList<String>();
		while (rs.next())
			values.add( rs.getString( name ) );
		rs.close();
		return values;
	}

	@Test
	void rejectsMalformedUrl()
	{
		// One URL has a port that is not a number, the other a property with no '='; both must
		// fail with SQLState 08001.
		for (String rest : new String[] { ":port", ":10000;user" })
			assertEquals( "08001", assertThrows( SQLException.class,
					() -> DriverManager.getConnection( "jdbc:fluidquery:sparksql://127.0.0.1" + rest ) ).getSQLState() );
	}

	@Test
	void connectsOverSaslAndRefusesWrongPassword() throws Exception
	{
		try (Connection c = connect( "" ))
		{
			assertFalse( c.isClosed() );
			assertEquals( "default", c.getSchema() );
		}
		// The wrong password is refused while the connection opens, not later.
		assertThrows( SQLException.class, () -> DriverManager.getConnection(
				"jdbc:fluidquery:sparksql://127.0.0.1:" + server.saslPort(), "hive", "wrong" ) );
	}

	@Test
	void connectsWithoutSaslThroughSessionProtocol() throws Exception
	{
		// With AuthenticationMethod=none the plain port takes user and password through the
		// session protocol; the unwrap checks which implementation sits behind the JDBC
		// connection.
		try (Connection c = DriverManager.getConnection( "jdbc:fluidquery:sparksql://127.0.0.1:" + server.plainPort()
				+ ";AuthenticationMethod=none;user=hive;password=secret" ); Statement s = c.createStatement())
		{
			assertTrue( c.unwrap( com.ibm.fluidquery.jdbc.base.BaseConnection.class ).getImplConnection() instanceof SparkSQLImplConnection );
			ResultSet rs = s.executeQuery( "select id from every where id = 2" );
			assertTrue( rs.next() );
			assertEquals( 2, rs.getInt( 1 ) );
			assertFalse( rs.next() );
		}
		assertThrows( SQLException.class, () -> DriverManager.getConnection( "jdbc:fluidquery:sparksql://127.0.0.1:"
				+ server.plainPort() + ";AuthenticationMethod=none;user=hive;password=wrong" ) );
	}

	@Test
	void reportsServerNameAndVersion() throws Exception
	{
		try (Connection c = connect( "" ))
		{
			assertEquals( "Spark SQL", c.getMetaData().getDatabaseProductName() );
			assertEquals( "1.6.3", c.getMetaData().getDatabaseProductVersion() );
		}
	}

	@Test
	void runsStatementsWithoutRows() throws Exception
	{
		try (Connection c = connect( "" ); Statement s = c.createStatement())
		{
			// The CREATE returns no result set, and the insert reports 0 updated rows.
			assertFalse( s.execute( "create table norows (k int, v varchar(10))" ) );
			assertEquals( 0, s.executeUpdate( "insert into norows values (1, 'one')" ) );
			ResultSet rs = s.executeQuery( "select v from norows where k = 1" );
			assertTrue( rs.next() );
			assertEquals( "one", rs.getString( 1 ) );
		}
	}

	/** Rows 0, 2 and 4 hold a value of every type, 1 and 3 NULLs, read two rows a batch; binary in columns only. */
	static void fetchEveryType( String properties, boolean binary ) throws Exception
	{
		try (Connection c = connect( properties ); Statement s = c.createStatement())
		{
			// With a fetch size of 2, the five rows arrive in batches of 2, 2 and 1, so reading
			// crosses batch boundaries.
			s.setFetchSize( 2 );
			ResultSet rs = s.executeQuery( binary ? "select * from every order by id"
					: "select id, b, t, s, i, l, f, d, dec, str, vc, c, dt, ts from every order by id" );
			assertEquals( binary ? 15 : 14, rs.getMetaData().getColumnCount() );
			assertEquals( java.sql.Types.DECIMAL, rs.getMetaData().getColumnType( 9 ) );
			for (int id = 0; id < 5; id++)
			{
				assertTrue( rs.next() );
				assertEquals( id, rs.getInt( "id" ) );
				if (0 != id % 2)
				{
					// In odd rows every column after id must read as SQL NULL and set wasNull.
					for (int i = 2; i <= (binary ? 15 : 14); i++)
					{
						assertNull( rs.getObject( i ) );
						assertTrue( rs.wasNull() );
					}
					continue;
				}
				assertTrue( rs.getBoolean( 2 ) );
				assertEquals( -7, rs.getByte( 3 ) );
				assertEquals( 300, rs.getShort( 4 ) );
				assertEquals( 70000, rs.getInt( 5 ) );
				assertEquals( 5000000000L, rs.getLong( 6 ) );
				assertEquals( 1.5f, rs.getFloat( 7 ) );
				assertEquals( -2.25, rs.getDouble( 8 ) );
				assertEquals( new BigDecimal( "12.50" ), rs.getBigDecimal( 9 ) );
				assertEquals( "h\u00e9llo", rs.getString( 10 ) );
				assertEquals( "xyz", rs.getString( 11 ) );
				assertEquals( "ab", rs.getString( 12 ).trim() );
				assertEquals( Date.valueOf( "2021-03-04" ), rs.getDate( 13 ) );
				assertEquals( Timestamp.valueOf( "2021-03-04 05:06:07.123" ), rs.getTimestamp( 14 ) );
				// getDate on the timestamp column keeps only its date part.
				assertEquals( "2021-03-04", rs.getDate( 14, java.util.Calendar.getInstance() ).toString() );
				// A zone far from UTC shows that the calendar is applied: the date must be
				// midnight of that day in that zone, not in the default zone.
				java.time.ZoneId east = java.time.ZoneId.of( "Pacific/Kiritimati" );
				assertEquals( java.time.LocalDate.of( 2021, 3, 4 ).atStartOfDay( east ).toInstant().toEpochMilli(),
						rs.getDate( 13, java.util.Calendar.getInstance( java.util.TimeZone.getTimeZone( east ) ) ).getTime() );
				// getTime on the timestamp keeps the time of day and drops the fraction.
				assertEquals( java.sql.Time.valueOf( "05:06:07" ), rs.getTime( 14 ) );
				if (binary)
				{
					assertArrayEquals( new byte[] { 1, 2, (byte) 0xff }, rs.getBytes( 15 ) );
					assertEquals( "0102ff", rs.getString( 15 ) );
				}
				// wasNull reflects the last getter, which read a value here.
				assertFalse( rs.wasNull() );
			}
			assertFalse( rs.next() );
			// A 19-digit decimal of scale 0 still fits a long and must come back unchanged through
			// getLong.
			rs = s.executeQuery( "select cast(1234567890123456789 as decimal(19,0))" );
			assertTrue( rs.next() );
			assertEquals( 1234567890123456789L, rs.getLong( 1 ) );
		}
	}

	@Test
	void fetchesEveryTypeWithNullsInColumns() throws Exception
	{
		// The default protocol carries NULLs per column and includes the binary column.
		fetchEveryType( "", true );
	}

	@Test
	void fetchesEveryTypeWithNullsInRows() throws Exception
	{
		// ProtocolVersion=5 carries NULLs per row; the binary column is left out.
		fetchEveryType( ";ProtocolVersion=5", false );
	}

	@Test
	void listsSchemas() throws Exception
	{
		try (Connection c = connect( "" ); Statement s = c.createStatement())
		{
			s.execute( "create schema sales" );
			DatabaseMetaData md = c.getMetaData();
			// Other tests may add schemas, so only containment is checked, while sa% must match
			// sales alone.
			assertTrue( column( md.getSchemas(), "TABLE_SCHEM" ).containsAll( List.of( "default", "sales" ) ) );
			assertEquals( List.of( "sales" ), column( md.getSchemas( null, "sa%" ), "TABLE_SCHEM" ) );
		}
	}

	@Test
	void listsTablesThroughGetTablesAndThroughShowAndDescribe() throws Exception
	{
		try (Connection c = connect( "" ); Statement s = c.createStatement())
		{
			s.execute( "create table listed (k int)" );
			s.execute( "create view listed_view as select k from listed" );
			s.execute( "create global temporary table listed_temp (k int)" );
			DatabaseMetaData md = c.getMetaData();
			ResultSet rs = md.getTables( null, "default", "listed%", null );
			List<String> rows = new ArrayList<String>();
			while (rs.next())
				rows.add( rs.getString( "TABLE_SCHEM" ) + "." + rs.getString( "TABLE_NAME" ) + " " + rs.getString( "TABLE_TYPE" ) );
			// GetTables reports the global temporary table with its own type, in name order.
			assertEquals( List.of( "default.listed TABLE", "default.listed_temp GLOBAL TEMPORARY", "default.listed_view VIEW" ), rows );
			server.serveGetTables( false );
			try
			{
				rs = md.getTables( null, "default", "listed%", null );
				rows.clear();
				while (rs.next())
					rows.add( rs.getString( "TABLE_SCHEM" ) + "." + rs.getString( "TABLE_NAME" ) + " " + rs.getString( "TABLE_TYPE" ) );
				assertEquals( List.of( "default.listed TABLE", "default.listed_temp TABLE", "default.listed_view VIEW" ), rows );
			}
			finally
			{
				server.serveGetTables( true );
			}
		}
	}

	@Test
	void listsColumnsThroughGetColumnsAndThroughDescribe() throws Exception
	{
		try (Connection c = connect( "" ); Statement s = c.createStatement())
		{
			s.execute( "create table described (k int, name varchar(30), amount decimal(12,3))" );
			s.execute( "create table arrays (k bigint, a int array)" );
			DatabaseMetaData md = c.getMetaData();
			ResultSet rs = md.getColumns( null, "default", "described", null );
			List<String> rows = new ArrayList<String>();
			while (rs.next())
				rows.add( rs.getString( "COLUMN_NAME" ) + " " + rs.getString( "TYPE_NAME" ) + " " + rs.getInt( "DATA_TYPE" )
						+ " " + rs.getInt( "COLUMN_SIZE" ) + " " + rs.getInt( "ORDINAL_POSITION" ) );
			// DATA_TYPE holds java.sql.Types codes: 4 is INTEGER, 12 VARCHAR and 3 DECIMAL;
			// COLUMN_SIZE is the precision or declared length.
			assertEquals( List.of( "k int 4 10 1", "name varchar 12 30 2", "amount decimal 3 12 3" ), rows );
			// GetColumns fails on a type Hive has no primitive for: describe lists the columns
			rs = md.getColumns( null, "default", "arrays", null );
			rows.clear();
			while (rs.next())
				rows.add( rs.getString( "COLUMN_NAME" ) + " " + rs.getString( "TYPE_NAME" ) + " " + rs.getInt( "DATA_TYPE" )
						+ " " + rs.getInt( "ORDINAL_POSITION" ) );
			// Here -5 is BIGINT, and the array column is reported as VARCHAR under its own type
			// name.
			assertEquals( List.of( "k bigint -5 1", "a array<integer> 12 2" ), rows );
		}
	}

	@Test
	void reportsServerErrorWithMessageAndState() throws Exception
	{
		try (Connection c = connect( "" ); Statement s = c.createStatement())
		{
			SQLException e = assertThrows( SQLException.class, () -> s.executeQuery( "select 1 / 0" ) );
			assertTrue( e.getMessage().contains( "Division by zero" ), e.getMessage() );
			// 22012 is the standard SQLSTATE for division by zero.
			assertEquals( "22012", e.getSQLState() );
		}
	}

	@Test
	void closingStatementClosesOperationAndConnectionClosesSession() throws Exception
	{
		int sessions = server.openSessions();
		int operations = server.openOperations();
		Connection c = connect( ";ProtocolVersion=5" );
		assertEquals( sessions + 1, server.openSessions() );
		Statement s = c.createStatement();
		s.setFetchSize( 2 );
		// Only the first row is read, so rows remain on the wire when the statement closes.
		assertTrue( s.executeQuery( "select id, str, ts from every order by id" ).next() );
		assertEquals( operations + 1, server.openOperations() );
		s.close(); // the unread row, all NULLs, is read off the socket first
		assertEquals( operations, server.openOperations() );
		try (Statement again = c.createStatement())
		{
			assertTrue( again.executeQuery( "select id from every" ).next() );
		}
		c.close();
		assertEquals( sessions, server.openSessions() );
	}

	@Test
	void handsOutBulkLoadOfDriverConnectionsOnly() throws Exception
	{
		Connection c = connect( "" );
		// The factory's loader is bound to the very connection it was given.
		assertSame( c, DDBulkLoadFactory.getInstance( c ).getConnection() );
		c.close();
		// A null connection fails with HY000, and a closed one with a message that says closed.
		assertEquals( "HY000", assertThrows( SQLException.class, () -> DDBulkLoadFactory.getInstance( null ) ).getSQLState() );
		assertTrue( assertThrows( SQLException.class, () -> DDBulkLoadFactory.getInstance( c ) ).getMessage().contains( "closed" ) );
		// The proxy claims to be open and returns null from every other method, so it is a live
		// Connection the driver did not create.
		Connection foreign = (Connection) java.lang.reflect.Proxy.newProxyInstance( getClass().getClassLoader(),
				new Class<?>[] { Connection.class }, ( proxy, method, args ) -> "isClosed".equals( method.getName() ) ? false : null );
		assertTrue( assertThrows( SQLException.class, () -> DDBulkLoadFactory.getInstance( foreign ) ).getMessage().contains( "not a connection" ) );
	}
}
