/*
 * Base class for a transport to a server. A subclass opens its streams and calls attach, which
 * wraps them in an InputBuffer for replies and a BsonOutput for requests; before that, getInput
 * and getOutput return null. activeReader, decoder and secure are public state shared by the
 * sessions on the connection. The listener supplies the error factory that ioError and both
 * buffers use.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.WireProtocolSession;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbutil.StringDecoder;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte stream to a server, shared by the wire protocol sessions of one adapter session. The
 * session whose reply is being read is the active reader.
 */
public abstract class Connection {
	/** Session whose reply currently occupies the input, or null. */
	public WireProtocolSession activeReader;
	/** Decoder for the text of the replies read on this connection. */
	public final StringDecoder decoder = new StringDecoder();
	/** True when the stream is encrypted. */
	public boolean secure;

	protected final ConnectionListener listener;
	private InputBuffer input;
	private BsonOutput output;

	protected Connection(ConnectionListener listener) {
		this.listener = listener;
	}

	/** Binds the buffers to the streams once the transport is open. */
	protected final void attach(InputStream in, OutputStream out) {
		// Both buffers keep this connection so they can reach its listener's error factory.
		input = new InputBuffer(this, in);
		output = new BsonOutput(this, out);
	}

	public InputBuffer getInput() {
		return input;
	}

	public BsonOutput getOutput() {
		return output;
	}

	public ConnectionListener getListener() {
		return listener;
	}

	/** Error for a failed read or write. */
	SqlException ioError(String action, Exception e) {
		// Joins the action and the cause's message, for example "Read failed: connection closed by
		// server".
		return listener.getErrors().connectionError(action + " failed: " + e.getMessage());
	}

	public abstract void close() throws SqlException;
}
