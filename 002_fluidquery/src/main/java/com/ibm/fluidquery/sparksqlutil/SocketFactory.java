/*
 * Opens client sockets to the server, either plain or SSL layered over an already connected plain
 * socket, and applies TCP options afterwards. Options are matched by exact name unless the
 * Properties is the case-insensitive one from ConnectionProperties, and options must not be null.
 */
package com.ibm.fluidquery.sparksqlutil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the data socket, plain or SSL. Options read: loginTimeout (seconds, to connect),
 * tcpNoDelay and keepAlive (true or false).
 */
public class SocketFactory
{
	public static Socket openPlain( String host, int port, Properties options ) throws IOException
	{
		Socket socket = new Socket();
		// A timeout of 0 waits without limit.
		socket.connect( new InetSocketAddress( host, port ), connectTimeout( options ) );
		return socket;
	}

	/** The server certificate is checked against the JVM's trust store. */
	public static Socket openSsl( String host, int port, Properties options ) throws IOException
	{
		Socket plain = openPlain( host, port, options );
		SSLSocket socket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
				.createSocket( plain, host, port, true );
		SSLParameters params = socket.getSSLParameters();
		// HTTPS identification makes the handshake check the certificate's name against host.
		params.setEndpointIdentificationAlgorithm( "HTTPS" );
		socket.setSSLParameters( params );
		// Handshaking here makes certificate and protocol failures surface from this call.
		socket.startHandshake();
		return socket;
	}

	/** Applies the socket options; a buffer size of 0 keeps the system's size. */
	public static void configure( Socket socket, Properties options, int sendBufferSize,
			int receiveBufferSize ) throws IOException
	{
		// No-delay is on unless the option is "false"; keep-alive is off unless it is "true".
		socket.setTcpNoDelay( !"false".equalsIgnoreCase( options.getProperty( "tcpNoDelay" ) ) );
		socket.setKeepAlive( "true".equalsIgnoreCase( options.getProperty( "keepAlive" ) ) );
		if (0 < sendBufferSize)
			socket.setSendBufferSize( sendBufferSize );
		if (0 < receiveBufferSize)
			socket.setReceiveBufferSize( receiveBufferSize );
	}

	private static int connectTimeout( Properties options )
	{
		String timeout = options.getProperty( "loginTimeout" );
		// Seconds to ms: "30" gives 30000, and text that is no integer throws
		// NumberFormatException.
		return null == timeout ? 0 : Integer.parseInt( timeout.trim() ) * 1000;
	}
}
