/*
 * Plays a Cassandra node for the session tests. The constructor binds a loopback socket on a free
 * port, and an acceptor thread hands each connection to its own daemon thread running serve. serve
 * reads request frames one after another and writes one reply per request, recording each frame's
 * version in versions and each query text in queries. rows and error build reply bodies, while
 * string and value are the length-prefixed encodings they share. Tests fill results before the
 * session sends the matching query, and closing the socket ends the acceptor.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test peer on loopback speaking native protocol frames of versions 2 to 4: it checks each request
 * header, asks for a password, answers USE, answers the queries it was given rows for with pages
 * of the requested size, answers other SELECTs with an ERROR and anything else with a void result.
 * Version 4 answers carry a warning.
 */
final class TestServer implements Closeable {

    final ServerSocket socket;
    /**
     * Canned rows keyed by exact query text; connection threads read this map, so tests put
     * entries before the matching query is sent.
     */
    final Map<String, List<byte[][]>> results = new HashMap<>();
    /**
     * Synchronized because connection threads append while the test thread reads and clears these
     * lists.
     */
    final List<String> queries = Collections.synchronizedList(new ArrayList<>());
    final List<Integer> versions = Collections.synchronizedList(new ArrayList<>());

    TestServer() throws IOException {
        // Port 0 takes any free port, which port() reads back; only loopback clients can connect.
        socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                // Loops until close makes accept throw, which ends the thread; all threads are
                // daemons so they never keep the JVM alive.
                while (true) {
                    Socket s = socket.accept();
                    Thread t = new Thread(() -> serve(s));
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException closed) {
                // the server was closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /**
     * Short string: a two-byte big-endian length, then the UTF-8 bytes, so string("ks") is 4
     * bytes.
     */
    static byte[] string(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(2 + b.length).putShort((short) b.length).put(b).array();
    }

    /**
     * Four-byte length, then the bytes; null writes length -1 and no bytes, which is how null
     * cells travel.
     */
    static void value(ByteArrayOutputStream out, byte[] v) {
        out.writeBytes(ByteBuffer.allocate(4).putInt(v == null ? -1 : v.length).array());
        if (v != null) {
            out.writeBytes(v);
        }
    }

    private void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int version = in.readUnsignedByte();
                // Only versions 2 to 4 with zero flags are accepted; anything else throws, which
                // ends this connection.
                if (version < 2 || version > 4 || in.readByte() != 0) {
                    throw new IOException("bad header");
                }
                // Version 2 uses a one-byte stream id and later versions use two bytes; the reply
                // echoes the id in the same width.
                int stream = version == 2 ? in.readByte() : in.readShort();
                int opcode = in.readByte();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                versions.add(version);
                ByteBuffer req = ByteBuffer.wrap(body);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                int kind;
                // The first opcode is answered with the authenticator class name, which asks for a
                // password. The second carries the login token, and every other request is treated
                // as a query.
                if (opcode == 1) {
                    kind = 3;
                    reply.writeBytes(string("org.apache.cassandra.auth.PasswordAuthenticator"));
                } else if (opcode == 15) {
                    byte[] token = new byte[req.getInt()];
                    req.get(token);
                    // The token must be the user and the password, each preceded by a zero byte;
                    // only user/pass is accepted.
                    boolean ok = new String(token, StandardCharsets.UTF_8).equals("\0user\0pass");
                    kind = ok ? 16 : 0;
                    reply.writeBytes(ok ? new byte[] {-1, -1, -1, -1} : error(0x100, "Username and/or password are incorrect"));
                } else {
                    byte[] q = new byte[req.getInt()];
                    req.get(q);
                    String query = new String(q, StandardCharsets.UTF_8);
                    queries.add(query);
                    // Skips the consistency and reads the flags. Bit 4 brings a page size,
                    // otherwise there is no limit. Bit 8 brings a paging state, here the four-byte
                    // start index written on an earlier page; a state of any other length gives
                    // -1.
                    req.getShort();
                    int flags = req.get();
                    int pageSize = (flags & 4) != 0 ? req.getInt() : Integer.MAX_VALUE;
                    int start = (flags & 8) != 0 ? req.getInt() == 4 ? req.getInt() : -1 : 0;
                    List<byte[][]> rows = results.get(query);
                    kind = 8;
                    // use is checked before results, so it always gets a reply naming ks, whatever
                    // keyspace was asked for.
                    if (query.startsWith("use ")) {
                        reply.writeBytes(new byte[] {0, 0, 0, 3});
                        reply.writeBytes(string("ks"));
                    } else if (rows != null) {
                        rows(reply, rows, start, pageSize);
                    } else if (query.startsWith("SELECT")) {
                        kind = 0;
                        reply.writeBytes(error(0x2200, "unconfigured table"));
                    } else {
                        reply.writeBytes(new byte[] {0, 0, 0, 1});
                    }
                }
                // Only version 4 replies of the result kind carry a warning list: a count of 1 and
                // one string, flagged by 0x08 in the header and included in the body length.
                byte[] warning = version == 4 && kind == 8 ? ByteBuffer.allocate(2).putShort((short) 1).array() : new byte[0];
                if (warning.length > 0) {
                    byte[] w = string("test warning");
                    warning = ByteBuffer.allocate(2 + w.length).put(warning).put(w).array();
                }
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                // Replies set the high bit of the version byte.
                frame.write(version | 0x80);
                frame.write(warning.length > 0 ? 0x08 : 0);
                if (version > 2) {
                    frame.write(stream >> 8);
                }
                frame.write(stream);
                frame.write(kind);
                frame.writeBytes(ByteBuffer.allocate(4).putInt(warning.length + reply.size()).array());
                frame.writeBytes(warning);
                frame.writeBytes(reply.toByteArray());
                out.write(frame.toByteArray());
                out.flush();
            }
        } catch (IOException ended) {
            // the client closed the connection
        }
    }

    private static byte[] error(int code, String message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ByteBuffer.allocate(4).putInt(code).array());
        out.writeBytes(string(message));
        return out.toByteArray();
    }

    /** A Rows result: global table spec, varchar column types, a paging state while rows remain. */
    private static void rows(ByteArrayOutputStream out, List<byte[][]> rows, int start, int pageSize) {
        // An empty row list still declares one column. Worked example: 3 rows with page size 2
        // from start 0 give end 2, more is true and the state is 2; the next request starts at 2,
        // gets end 3 and no state.
        int columns = rows.isEmpty() ? 1 : rows.get(0).length;
        // The addition is done in long so that a start plus an unlimited page size of
        // Integer.MAX_VALUE cannot overflow.
        int end = (int) Math.min(rows.size(), (long) start + pageSize);
        boolean more = end < rows.size();
        out.writeBytes(ByteBuffer.allocate(12).putInt(2).putInt(more ? 3 : 1).putInt(columns).array());
        if (more) {
            value(out, ByteBuffer.allocate(4).putInt(end).array());
        }
        out.writeBytes(string("ks"));
        out.writeBytes(string("t"));
        for (int i = 0; i < columns; i++) {
            out.writeBytes(string("c" + i));
            // Every column is declared varchar whatever its bytes hold; cells are copied as given.
            out.writeBytes(new byte[] {0, 0x0d});
        }
        out.writeBytes(ByteBuffer.allocate(4).putInt(end - start).array());
        for (byte[][] row : rows.subList(start, end)) {
            for (byte[] v : row) {
                value(out, v);
            }
        }
    }
}
