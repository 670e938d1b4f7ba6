/*
 * Checks that PacketReader reads and skips exactly the bytes that Thrift's TBinaryProtocol writes,
 * fed to it through a real loopback socket. message builds one reply holding every value type.
 * framed cuts those bytes into length-prefixed frames. readerOf serves the bytes from a one-shot
 * server thread and returns the reader of a SocketConnection to it. readMessage then walks the
 * bytes field by field, either reading each primitive or skipping it, both unframed and with
 * values and a long string split across frame headers.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.fluidquery.jdbc.sparksql.network.SocketConnection;
import com.ibm.fluidquery.jdbc.sparksqlbase.ConnectionProperties;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.jdbc.sparksqlbase.SessionConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.apache.thrift.protocol.*;
import org.apache.thrift.transport.TMemoryBuffer;
import org.junit.jupiter.api.Test;

/** The Thrift reader on the socket, on what TBinaryProtocol writes, unframed and framed. */
class PacketReaderTest
{
	static final String LONG = "x\u00e9".repeat( 20000 ); // 60000 bytes: more than the buffer

	/**
	 * Fields 1 to 6 hold one primitive each, 7 a map, 8 a set, 9 a list whose one struct nests
	 * another, and 10 a struct. The stop then ends the message, and the i32 after it lies outside
	 * the message, so readMessage can tell whether skipping stopped exactly at the end.
	 */
	static byte[] message( boolean longString ) throws Exception
	{
		TMemoryBuffer out = new TMemoryBuffer( 256 );
		TBinaryProtocol p = new TBinaryProtocol( out );
		p.writeMessageBegin( new TMessage( "GetInfo", TMessageType.REPLY, 0 ) );
		p.writeFieldBegin( new TField( "", TType.BOOL, (short) 1 ) ); p.writeBool( true );
		p.writeFieldBegin( new TField( "", TType.I16, (short) 2 ) ); p.writeI16( (short) -300 );
		p.writeFieldBegin( new TField( "", TType.I32, (short) 3 ) ); p.writeI32( 123456789 );
		p.writeFieldBegin( new TField( "", TType.I64, (short) 4 ) ); p.writeI64( -5000000000L );
		p.writeFieldBegin( new TField( "", TType.DOUBLE, (short) 5 ) ); p.writeDouble( 2.5 );
		p.writeFieldBegin( new TField( "", TType.STRING, (short) 6 ) ); p.writeString( longString ? LONG : "h\u00e9" );
		p.writeFieldBegin( new TField( "", TType.MAP, (short) 7 ) );
		p.writeMapBegin( new TMap( TType.STRING, TType.I32, 2 ) );
		p.writeString( "a" ); p.writeI32( 1 ); p.writeString( "bc" ); p.writeI32( 2 );
		p.writeFieldBegin( new TField( "", TType.SET, (short) 8 ) );
		p.writeSetBegin( new TSet( TType.I64, 2 ) ); p.writeI64( 1 ); p.writeI64( 2 );
		p.writeFieldBegin( new TField( "", TType.LIST, (short) 9 ) );
		p.writeListBegin( new TList( TType.STRUCT, 1 ) );
		p.writeFieldBegin( new TField( "", TType.STRING, (short) 1 ) ); p.writeString( "in" );
		p.writeFieldBegin( new TField( "", TType.STRUCT, (short) 2 ) );
		p.writeFieldBegin( new TField( "", TType.BYTE, (short) 1 ) ); p.writeByte( (byte) 9 );
		p.writeFieldStop(); // inner struct
		p.writeFieldStop(); // list element
		p.writeFieldBegin( new TField( "", TType.STRUCT, (short) 10 ) );
		p.writeFieldBegin( new TField( "", TType.I32, (short) 1 ) ); p.writeI32( 7 );
		p.writeFieldStop();
		p.writeFieldStop();
		p.writeI32( 0x7eadbeef );
		// getArray can return a buffer longer than what was written, so only length() bytes are
		// kept.
		return java.util.Arrays.copyOf( out.getArray(), out.length() );
	}

	/** Cuts the bytes into frames of the given size, each after its 4-byte length. */
	static byte[] framed( byte[] bytes, int size ) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream( out );
		// For example, 17 bytes with size 7 give frames of 7, 7 and 3 bytes, each after its own
		// header.
		for (int i = 0; i < bytes.length; i += size)
		{
			int n = Math.min( size, bytes.length - i );
			d.writeInt( n );
			d.write( bytes, i, n );
		}
		return out.toByteArray();
	}

	/** The connection's reader on a socket that receives the bytes. */
	static PacketReader readerOf( byte[] bytes ) throws Exception
	{
		ServerSocket server = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() );
		new Thread( () -> {
			try (ServerSocket ss = server; Socket s = ss.accept())
			{
				s.getOutputStream().write( bytes );
				// After writing, the thread blocks on a read so its socket stays open until the
				// client side ends the connection.
				s.getInputStream().read();
			}
			catch (Exception ignored)
			{
			}
		} ).start();
		Properties p = new Properties();
		p.setProperty( "serverName", "127.0.0.1" );
		p.setProperty( "portNumber", Integer.toString( server.getLocalPort() ) );
		return new SocketConnection( new ConnectionProperties( p ), new SessionConfig(), new ErrorFactory(), null, 5000 ).getReader();
	}

	static void readMessage( PacketReader r, boolean longString, boolean skipPrimitives ) throws Exception
	{
		// The binary protocol's version word comes first: the high short 0x8001, then the message
		// type REPLY (2), then the name length 7.
		assertEquals( (short) 0x8001, r.readShort() );
		assertEquals( 2, r.readShort() );
		assertEquals( 7, r.readInt() );
		// The last byte differs, so the result is false, yet all seven bytes are passed and the
		// next readInt sees the sequence id 0.
		assertFalse( r.matchBytes( "GetInfX".getBytes(), 7 ) ); // consumed all the same
		assertEquals( 0, r.readInt() );
		if (skipPrimitives)
		{
			// Each pass reads only a field's type byte, so a true result means skipValue also
			// passed the field id and the value.
			for (int i = 0; i < 6; i++)
				assertTrue( r.skipValue( false, r.readByte() ) );
		}
		else
		{
			// The type codes are Thrift's: 2 is BOOL, followed by field id 1 and the byte 1 for
			// true; 11 further down is STRING.
			assertEquals( 2, r.readByte() ); assertEquals( 1, r.readShort() ); assertEquals( 1, r.readByte() );
			r.readByte(); r.readShort(); assertEquals( -300, r.readShort() );
			r.readByte(); r.readShort(); assertEquals( 123456789, r.readInt() );
			r.readByte(); r.readShort(); assertEquals( -5000000000L, r.readLong() );
			r.readByte(); r.readShort(); assertEquals( 2.5, r.readDouble() );
			assertEquals( 11, r.readByte() ); assertEquals( 6, r.readShort() );
			assertEquals( longString ? LONG : "h\u00e9", r.readString() );
		}
		// Here the field id is read before the skip, hence true; each container must be passed
		// whole for the next type byte to line up.
		for (int type : new int[] { TType.MAP, TType.SET, TType.LIST, TType.STRUCT })
		{
			assertEquals( type, r.readByte() );
			r.readShort();
			assertTrue( r.skipValue( true, type ) );
		}
		assertFalse( r.skipValue( false, r.readByte() ) ); // the stop ends the message
		assertEquals( 0x7eadbeef, r.readInt() );
	}

	@Test
	void readsAndSkipsUnframedValues() throws Exception
	{
		readMessage( readerOf( message( true ) ), true, false );
		readMessage( readerOf( message( true ) ), true, true );
	}

	@Test
	void readsAcrossFrameHeaders() throws Exception
	{
		for (boolean skip : new boolean[] { false, true })
		{
			// With 7-byte frames nearly every value crosses a header, which the reader must drop
			// on its own once framingEnabled is set.
			PacketReader r = readerOf( framed( message( false ), 7 ) );
			r.framingEnabled = true;
			assertEquals( 7, r.readPacketLength() );
			readMessage( r, false, skip );
		}
		// a string of more than two buffers, with frame headers inside it
		for (boolean skip : new boolean[] { false, true })
		{
			// With 20000-byte frames, headers fall inside the 60000-byte string. The timeout turns
			// a reader that waits forever for bytes into a failure.
			PacketReader r = readerOf( framed( message( true ), 20000 ) );
			r.framingEnabled = true;
			assertEquals( 20000, r.readPacketLength() );
			assertTimeoutPreemptively( java.time.Duration.ofSeconds( 10 ), () -> readMessage( r, true, skip ) );
		}
	}
}
