/*
 * Connects a plain TCP socket with a timeout and sets its options before wrapping the streams.
 * Reads go through a buffer, while writes go straight to the socket, so whole frames should be
 * written and then flushed.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.network;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * The socket to the server's native protocol port.
 */
public class Connection {

    private final Socket socket;
    private final InputStream input;
    private final OutputStream output;

    public Connection(String host, int port, int connectTimeout, int linger) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), connectTimeout);
        // Turns off Nagle's algorithm so that a small frame leaves at once instead of waiting to
        // be merged with later data.
        socket.setTcpNoDelay(true);
        // A negative linger leaves the platform's default close behaviour untouched.
        if (linger >= 0) {
            socket.setSoLinger(true, linger);
        }
        input = new BufferedInputStream(socket.getInputStream());
        output = socket.getOutputStream();
    }

    public InputStream getInput() {
        return input;
    }

    public OutputStream getOutput() {
        return output;
    }

    public void setTimeout(int millis) throws SocketException {
        socket.setSoTimeout(millis);
    }

    public void close() throws IOException {
        socket.close();
    }
}
