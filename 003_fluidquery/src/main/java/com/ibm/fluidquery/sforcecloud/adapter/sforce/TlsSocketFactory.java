/*
 * Wraps the HTTPS socket factory registered with Apache Commons HttpClient so that each SSL socket
 * it returns has its enabled protocols set to a fixed list. registerTlsFactory reads the current
 * "https" protocol, wraps its socket factory and registers a new Protocol on the same default
 * port. Each wrapper reads its protocol list once, at construction, from the https.protocols
 * system property, or uses SSL_PROTOCOLS when that property is unset. applyProtocolsProperty must
 * therefore run before registerTlsFactory for its additions to reach the wrapper. Each
 * createSocket overload delegates and then passes the socket through enableProtocols.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import com.ibm.fluidquery.sforceutil.SforceUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

public class TlsSocketFactory implements SecureProtocolSocketFactory {
	private static final String PROTOCOL_NAME = "https"; //$NON-NLS-1$
	public static final String[] SSL_PROTOCOLS = { "TLSv1.1", "TLSv1.2" }; //$NON-NLS-1$
	private static final String PROTOCOLS_PROPERTY = "https.protocols"; //$NON-NLS-1$

	private final SecureProtocolSocketFactory delegate;
	private final String[] enabledProtocols;

	/**
	 * On Java 1.7 only, adds the protocols defined by
	 * <code>SSL_PROTOCOLS</code> to the <code>https.protocols</code> system
	 * property unless they are already listed there.
	 */
	@SuppressWarnings("nls")
	static void applyProtocolsProperty() {
		float version = SforceUtils.getJavaVersion();
		// Only a 1.7 runtime has the property adjusted; for example, 1.6 and 1.8 both return at
		// once.
		if (version < 1.7 || version >= 1.8) {
			return;
		}

		StringBuilder protocols = new StringBuilder();
		boolean isFirst = true;
		List<String> tls = new ArrayList<String>();
		tls.addAll(Arrays.asList(SSL_PROTOCOLS));

		// Entries already in the property stay in front and keep their order.
		String configuredProtocols = System.getProperty(PROTOCOLS_PROPERTY);
		if (configuredProtocols != null) {
			protocols.append(configuredProtocols);
			isFirst = false;

			// Matching is exact, with no trimming, so " TLSv1.2" does not count as TLSv1.2. For
			// example, "TLSv1,TLSv1.2" leaves only TLSv1.1 in tls, and the property becomes
			// "TLSv1,TLSv1.2,TLSv1.1".
			String[] userProtocols = configuredProtocols.split(",");
			for (String protocol : userProtocols) {
				if (tls.contains(protocol)) {
					tls.remove(protocol);
				}
				if (tls.isEmpty()) {
					break;
				}
			}
		}

		// The property is written only when something was missing, so a list that already holds
		// both protocols is left as it is.
		if (!tls.isEmpty()) {
			for (String protocol : tls) {
				if (!isFirst) {
					protocols.append(',');
				}
				protocols.append(protocol);
				isFirst = false;

			}
			System.setProperty(PROTOCOLS_PROPERTY, protocols.toString());
		}
	}

	static String[] getEnabledProtocols() {
		String configuredProtocols = System.getProperty(PROTOCOLS_PROPERTY);
		// An unset or empty property yields the shared SSL_PROTOCOLS array itself; otherwise the
		// value is split on commas with no trimming.
		if (configuredProtocols == null || configuredProtocols.length() == 0) {
			return SSL_PROTOCOLS;
		}
		return configuredProtocols.split(","); //$NON-NLS-1$
	}

	static void registerTlsFactory() {
		Protocol https = Protocol.getProtocol(PROTOCOL_NAME);

		int port = https.getDefaultPort();
		ProtocolSocketFactory factory = https.getSocketFactory();
		// Without this check, repeated calls would wrap a wrapper and register it again.
		if (factory instanceof TlsSocketFactory) {
			return; // Already added
		}

		factory = new TlsSocketFactory(factory);
		https = new Protocol(PROTOCOL_NAME, factory, port);
		Protocol.registerProtocol(PROTOCOL_NAME, https);
	}

	/**
	 * The base factory must be secure because the layered createSocket(Socket, ...) overload is
	 * delegated to it; anything else throws IllegalArgumentException.
	 */
	private TlsSocketFactory(ProtocolSocketFactory baseFactory) {
		if (baseFactory == null || !(baseFactory instanceof SecureProtocolSocketFactory))
			throw new IllegalArgumentException();
		this.delegate = (SecureProtocolSocketFactory) baseFactory;
		this.enabledProtocols = getEnabledProtocols();
	}

	private final Socket enableProtocols(Socket socket) {
		// Non-SSL sockets pass through unchanged.
		if (!(socket instanceof SSLSocket)) {
			return socket;
		}
		SSLSocket sslSocket = (SSLSocket) socket;
		sslSocket.setEnabledProtocols(enabledProtocols);
		return sslSocket;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
			throws IOException, UnknownHostException {
		return enableProtocols(this.delegate.createSocket(host, port, localAddress, localPort));
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
			throws IOException, UnknownHostException, ConnectTimeoutException {
		return enableProtocols(this.delegate.createSocket(host, port, localAddress, localPort, params));
	}

	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return enableProtocols(this.delegate.createSocket(host, port));
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {
		return enableProtocols(this.delegate.createSocket(socket, host, port, autoClose));
	}

	/**
	 * Hashes the delegate and the contents of the protocol array, matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((delegate == null) ? 0 : delegate.hashCode());
		result = prime * result + Arrays.hashCode(enabledProtocols);
		return result;
	}

	/**
	 * Two wrappers are equal when they have the same delegate and an equal protocol list, compared
	 * element by element.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TlsSocketFactory other = (TlsSocketFactory) obj;
		if (delegate == null) {
			if (other.delegate != null)
				return false;
		} else if (!delegate.equals(other.delegate))
			return false;
		if (!Arrays.equals(enabledProtocols, other.enabledProtocols))
			return false;
		return true;
	}
}
