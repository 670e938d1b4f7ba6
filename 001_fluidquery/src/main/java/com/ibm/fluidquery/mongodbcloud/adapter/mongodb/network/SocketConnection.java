/*
 * Opens a TCP connection to a MongoDB server and, when the settings ask for "ssl", layers TLS over
 * the connected socket before any bytes pass. The constructor connects, optionally wraps the
 * socket and completes the handshake, then hands buffered streams to the base class through
 * attach. sslContext chooses the trust managers, and close shuts the socket those streams use. Any
 * failure while connecting is reported as one connection error naming host and port.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBProperties;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TCP connection to a server, encrypted with TLS when the encryption method is "ssl".
 */
public class SocketConnection extends Connection {
	private final Socket socket;

	/**
	 * @param listener owner of the connection, supplying settings and errors
	 * @param host server host
	 * @param port server port
	 * @param timeout connect timeout in milliseconds, 0 for none
	 */
	public SocketConnection(ConnectionListener listener, String host, int port, int timeout) throws SqlException {
		super(listener);
		MongoDBProperties settings = listener.getSettings();
		try {
			Socket plain = new Socket();
			// Nagle's algorithm is disabled so small request messages go out at once instead of
			// being held back to be combined.
			plain.setTcpNoDelay(true);
			// A negative linger setting leaves the platform default; zero or more makes close wait
			// up to that many seconds for unsent data.
			if (settings.getTcpSocketLinger() >= 0) {
				plain.setSoLinger(true, settings.getTcpSocketLinger());
			}
			plain.connect(new InetSocketAddress(host, port), timeout);
			if ("ssl".equalsIgnoreCase(settings.getEncryptionMethod())) {
				// The TLS socket wraps the already connected plain one. The final true makes
				// closing the TLS socket also close the plain socket, and close relies on that.
				SSLSocket ssl = (SSLSocket) sslContext(settings).getSocketFactory().createSocket(plain, host, port, true);
				if (settings.isValidateServerCertificate()) {
					SSLParameters parameters = ssl.getSSLParameters();
					// Endpoint identification makes the handshake check the certificate's host
					// name against host, not only the chain.
					parameters.setEndpointIdentificationAlgorithm("HTTPS");
					ssl.setSSLParameters(parameters);
				}
				// The handshake runs here so certificate or protocol failures become a connection
				// error rather than failing the first read or write.
				ssl.startHandshake();
				socket = ssl;
				secure = true;
			} else {
				socket = plain;
			}
			attach(new BufferedInputStream(socket.getInputStream(), 16384),
					new BufferedOutputStream(socket.getOutputStream(), 16384));
		} catch (Exception e) {
			throw listener.getErrors().connectionError("Could not connect to " + host + ":" + port + ": " + e.getMessage());
		}
	}

	/**
	 * Null trust managers keep the JVM defaults. A non-empty trust store path supplies its own
	 * certificates. With validation off, a manager that accepts any chain is installed.
	 */
	private static SSLContext sslContext(MongoDBProperties settings) throws Exception {
		TrustManager[] trust = null;
		if (!settings.isValidateServerCertificate()) {
			trust = new TrustManager[] {new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}};
		} else if (0 < settings.getTrustStore().length()) {
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(settings.getTrustStore())) {
				store.load(in, settings.getTrustStorePassword().toCharArray());
			}
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(store);
			trust = factory.getTrustManagers();
		}
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust, null);
		return context;
	}

	@Override
	public void close() throws SqlException {
		try {
			socket.close();
		} catch (IOException e) {
			throw ioError("Close", e);
		}
	}
}
