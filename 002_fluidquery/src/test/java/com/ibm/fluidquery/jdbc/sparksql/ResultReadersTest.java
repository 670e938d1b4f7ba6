package com.ibm.fluidquery.jdbc.sparksql;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.fluidquery.jdbc.sparksql.network.ProtocolConstants.ProtocolVersion;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.hive.service.rpc.thrift.*;
import org.apache.thrift.TBase;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.transport.TMemoryBuffer;
import org.junit.jupiter.api.Test;

/**
 * A query through SparkSQLImplConnection against replies that libthrift writes: login, session,
 * execute, metadata, one batch of rows (a value and a NULL of every type), close. Columnar at V8,
 * row-based at V5.
 */
class ResultReadersTest
{
	static final TStatus OK = new TStatus( TStatusCode.SUCCESS_STATUS );
	static final THandleIdentifier ID = new THandleIdentifier( ByteBuffer.wrap( new byte[ 16 ] ), ByteBuffer.wrap( new byte[ 16 ] ) );
	static final ByteBuffer NULL_ROW_1 = ByteBuffer.wrap( new byte[] { 2 } );

	static <T> T with( T object, java.util.function.Consumer<T> setter )
	{
		setter.accept( object );
		return object;
	}

	static byte[] reply( String name, TBase<?, ?> result ) throws Exception
	{
		TMemoryBuffer out = new TMemoryBuffer( 512 );
		TBinaryProtocol p = new TBinaryProtocol( out );
		p.writeMessageBegin( new TMessage( name, TMessageType.REPLY, 0 ) );
		result.write( p );
		p.writeMessageEnd();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		new DataOutputStream( frame ).writeInt( out.length() );
		frame.write( out.getArray(), 0, out.length() );
		return frame.toByteArray();
	}

	/** Answers the SASL PLAIN login, then each framed request with the next reply. */
	static Thread serve( ServerSocket server, List<byte[]> replies )
	{
		Thread t = new Thread( () -> {
			try (Socket s = server.accept())
			{
				DataInputStream in = new DataInputStream( s.getInputStream() );
				in.readFully( new byte[ 10 ] );
				in.readByte();
				in.readFully( new byte[ in.readInt() ] );
				s.getOutputStream().write( new byte[] { 5, 0, 0, 0, 0 } );
				for (byte[] r : replies)
				{
					in.readFully( new byte[ in.readInt() ] );
					s.getOutputStream().write( r );
				}
			}
			catch (Exception e)
			{
				throw new RuntimeException( e );
			}
		} );
		t.start();
		return t;
	}

	static TColumnDesc column( String name, TTypeId type, int position )
	{
		TPrimitiveTypeEntry entry = new TPrimitiveTypeEntry( type );
		if (type == TTypeId.DECIMAL_TYPE)
		{
			TTypeQualifiers q = new TTypeQualifiers();
			q.putToQualifiers( "precision", TTypeQualifierValue.i32Value( 10 ) );
			q.putToQualifiers( "scale", TTypeQualifierValue.i32Value( 2 ) );
			entry.setTypeQualifiers( q );
		}
		else if (type == TTypeId.CHAR_TYPE || type == TTypeId.VARCHAR_TYPE)
		{
			TTypeQualifiers q = new TTypeQualifiers();
			q.putToQualifiers( "characterMaximumLength", TTypeQualifierValue.i32Value( 10 ) );
			entry.setTypeQualifiers( q );
		}
		return new TColumnDesc( name, new TTypeDesc( Arrays.asList( TTypeEntry.primitiveEntry( entry ) ) ), position );
	}

	static final Object[][] COLUMNS = {
		{ "b", TTypeId.BOOLEAN_TYPE }, { "t", TTypeId.TINYINT_TYPE }, { "s", TTypeId.SMALLINT_TYPE },
		{ "i", TTypeId.INT_TYPE }, { "l", TTypeId.BIGINT_TYPE }, { "f", TTypeId.FLOAT_TYPE },
		{ "d", TTypeId.DOUBLE_TYPE }, { "str", TTypeId.STRING_TYPE }, { "ts", TTypeId.TIMESTAMP_TYPE },
		{ "dec", TTypeId.DECIMAL_TYPE }, { "dt", TTypeId.DATE_TYPE }, { "c", TTypeId.CHAR_TYPE },
		{ "vc", TTypeId.VARCHAR_TYPE }, { "bin", TTypeId.BINARY_TYPE } };
	static final String[] TEXT = { null, null, null, null, null, null, null, "h\u00e9llo", "2021-03-04 05:06:07.123",
		"12.50", "2021-03-04", "ab", "xyz" };

	static TColumn columnar( int i )
	{
		switch (i)
		{
		case 0: return TColumn.boolVal( new TBoolColumn( Arrays.asList( true, false ), NULL_ROW_1 ) );
		case 1: return TColumn.byteVal( new TByteColumn( Arrays.asList( (byte) -7, (byte) 0 ), NULL_ROW_1 ) );
		case 2: return TColumn.i16Val( new TI16Column( Arrays.asList( (short) 300, (short) 0 ), NULL_ROW_1 ) );
		case 3: return TColumn.i32Val( new TI32Column( Arrays.asList( 70000, 0 ), NULL_ROW_1 ) );
		case 4: return TColumn.i64Val( new TI64Column( Arrays.asList( 5000000000L, 0L ), NULL_ROW_1 ) );
		case 5: return TColumn.doubleVal( new TDoubleColumn( Arrays.asList( 1.5, 0.0 ), NULL_ROW_1 ) );
		case 6: return TColumn.doubleVal( new TDoubleColumn( Arrays.asList( -2.25, 0.0 ), NULL_ROW_1 ) );
		case 13: return TColumn.binaryVal( new TBinaryColumn( Arrays.asList( ByteBuffer.wrap( new byte[] { 1, 2, (byte) 0xff } ),
				ByteBuffer.wrap( new byte[ 0 ] ) ), NULL_ROW_1 ) );
		default: return TColumn.stringVal( new TStringColumn( Arrays.asList( TEXT[ i ], "" ), NULL_ROW_1 ) );
		}
	}

	static TColumnValue cell( int i, boolean isNull )
	{
		switch (i)
		{
		case 0: return TColumnValue.boolVal( isNull ? new TBoolValue() : with( new TBoolValue(), x -> x.setValue( true ) ) );
		case 1: return TColumnValue.byteVal( isNull ? new TByteValue() : with( new TByteValue(), x -> x.setValue( (byte) -7 ) ) );
		case 2: return TColumnValue.i16Val( isNull ? new TI16Value() : with( new TI16Value(), x -> x.setValue( (short) 300 ) ) );
		case 3: return TColumnValue.i32Val( isNull ? new TI32Value() : with( new TI32Value(), x -> x.setValue( 70000 ) ) );
		case 4: return TColumnValue.i64Val( isNull ? new TI64Value() : with( new TI64Value(), x -> x.setValue( 5000000000L ) ) );
		case 5: return TColumnValue.doubleVal( isNull ? new TDoubleValue() : with( new TDoubleValue(), x -> x.setValue( 1.5 ) ) );
		case 6: return TColumnValue.doubleVal( isNull ? new TDoubleValue() : with( new TDoubleValue(), x -> x.setValue( -2.25 ) ) );
		default: return TColumnValue.stringVal( isNull ? new TStringValue() : with( new TStringValue(), x -> x.setValue( TEXT[ i ] ) ) );
		}
	}

	RowCursor query( ProtocolVersion version, int columns, TRowSet rows, SparkSQLImplConnection c ) throws Exception
	{
		List<TColumnDesc> descs = new ArrayList<TColumnDesc>();
		for (int i = 0; i < columns; i++)
			descs.add( column( (String) COLUMNS[ i ][ 0 ], (TTypeId) COLUMNS[ i ][ 1 ], i + 1 ) );
		TProtocolVersion served = TProtocolVersion.findByValue( version.ordinal() );
		List<byte[]> replies = new ArrayList<byte[]>( Arrays.asList(
			reply( "OpenSession", new TCLIService.OpenSession_result( with( new TOpenSessionResp( OK, served ), r -> r.setSessionHandle( new TSessionHandle( ID ) ) ) ) ),
			reply( "GetInfo", new TCLIService.GetInfo_result( new TGetInfoResp( OK, TGetInfoValue.stringValue( "3.1.3" ) ) ) ),
			reply( "ExecuteStatement", new TCLIService.ExecuteStatement_result( with( new TExecuteStatementResp( OK ),
				r -> r.setOperationHandle( new TOperationHandle( ID, TOperationType.EXECUTE_STATEMENT, true ) ) ) ) ),
			reply( "GetResultSetMetadata", new TCLIService.GetResultSetMetadata_result( with( new TGetResultSetMetadataResp( OK ), r -> r.setSchema( new TTableSchema( descs ) ) ) ) ),
			reply( "FetchResults", new TCLIService.FetchResults_result( with( new TFetchResultsResp( OK ), r -> { r.setHasMoreRows( false ); r.setResults( rows ); } ) ) ),
			reply( "CloseOperation", new TCLIService.CloseOperation_result( new TCloseOperationResp( OK ) ) ) ) );
		if (null == rows.getColumns()) // rows alone do not tell the last batch: an empty one does
			replies.add( replies.size() - 1, reply( "FetchResults", new TCLIService.FetchResults_result( with( new TFetchResultsResp( OK ),
				r -> r.setResults( new TRowSet( 0, new ArrayList<TRow>() ) ) ) ) ) );
		ServerSocket server = new ServerSocket( 0, 1, java.net.InetAddress.getLoopbackAddress() );
		serve( server, replies );
		Properties p = new Properties();
		p.setProperty( "serverName", "127.0.0.1" );
		p.setProperty( "portNumber", Integer.toString( server.getLocalPort() ) );
		p.setProperty( "user", "u" );
		p.setProperty( "ProtocolVersion", Integer.toString( version.ordinal() + 1 ) );
		c.open( p );
		server.close();
		assertEquals( 3, c.serverMajorVersion );
		return c.execute( "select * from t" );
	}

	void checkRows( RowCursor cursor, SparkSQLImplConnection c, int columns ) throws Exception
	{
		ErrorFactory ef = c.errorFactory;
		assertTrue( cursor.next( 0 ) );
		ColumnValue[] v = new ColumnValue[ columns ];
		for (int i = 0; i < columns; i++)
		{
			v[ i ] = cursor.getValue( i + 1, 0 );
			assertFalse( v[ i ].isNull(), (String) COLUMNS[ i ][ 0 ] );
		}
		assertTrue( v[ 0 ].getBoolean( ef ) );
		assertEquals( -7, v[ 1 ].getByte( ef ) );
		assertEquals( 300, v[ 2 ].getShort( ef ) );
		assertEquals( 70000, v[ 3 ].getInt( ef ) );
		assertEquals( 5000000000L, v[ 4 ].getLong( ef ) );
		assertEquals( 1.5f, v[ 5 ].getFloat( ef ) );
		assertEquals( -2.25, v[ 6 ].getDouble( ef ) );
		assertEquals( "h\u00e9llo", v[ 7 ].getString( -1, ef ) );
		assertEquals( Timestamp.valueOf( "2021-03-04 05:06:07.123" ), v[ 8 ].getTimestamp( java.util.Calendar.getInstance(), ef ) );
		assertEquals( new BigDecimal( "12.50" ), v[ 9 ].getBigDecimal( ef ) );
		assertEquals( java.sql.Date.valueOf( "2021-03-04" ), v[ 10 ].getDate( 11, ef ) );
		assertEquals( "ab", v[ 11 ].getString( -1, ef ).trim() );
		assertEquals( "xyz", v[ 12 ].getString( -1, ef ) );
		if (columns > 13)
			assertArrayEquals( new byte[] { 1, 2, (byte) 0xff }, v[ 13 ].readBytes( 100, null, ef ) );
		assertTrue( cursor.next( 0 ) );
		for (int i = 0; i < columns; i++)
			assertTrue( cursor.getValue( i + 1, 0 ).isNull(), (String) COLUMNS[ i ][ 0 ] );
		assertFalse( cursor.next( 0 ) );
	}

	@Test
	void columnarBatchOfEveryTypeWithNulls() throws Exception
	{
		List<TColumn> cols = new ArrayList<TColumn>();
		for (int i = 0; i < COLUMNS.length; i++)
			cols.add( columnar( i ) );
		TRowSet rows = with( new TRowSet( 0, new ArrayList<TRow>() ), r -> r.setColumns( cols ) );
		SparkSQLImplConnection c = new SparkSQLImplConnection();
		checkRows( query( ProtocolVersion.QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V8, COLUMNS.length, rows, c ), c, COLUMNS.length );
	}

	@Test
	void rowBasedBatchOfEveryTypeWithNulls() throws Exception
	{
		int columns = COLUMNS.length - 1; // binary is read in columns only
		List<TRow> rowList = new ArrayList<TRow>();
		for (boolean isNull : new boolean[] { false, true })
		{
			List<TColumnValue> cells = new ArrayList<TColumnValue>();
			for (int i = 0; i < columns; i++)
				cells.add( cell( i, isNull ) );
			rowList.add( new TRow( cells ) );
		}
		SparkSQLImplConnection c = new SparkSQLImplConnection();
		checkRows( query( ProtocolVersion.QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V5, columns, new TRowSet( 0, rowList ), c ), c, columns );
	}
}
