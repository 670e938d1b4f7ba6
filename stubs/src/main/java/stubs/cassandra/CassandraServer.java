/*
 * Stand-in for an Apache Cassandra 2.0, 2.1 or 2.2 server, for the Cassandra driver of 004_adapter:
 * it listens on loopback and speaks the native protocol, v2 (8-byte header, 1-byte stream id) and
 * v3/v4 (9-byte header, 2-byte stream id) up to the highest version of the release set (2.0.17: v2,
 * 2.1.9: v3, 2.2.8: v4; v2 is always served). It answers STARTUP with READY, or with AUTHENTICATE
 * (PasswordAuthenticator) when a user is set, and then a SASL PLAIN AUTH_RESPONSE with AUTH_SUCCESS;
 * OPTIONS with SUPPORTED; QUERY with a RESULT (Void, Rows with paging, Set_keyspace, Schema_change).
 * The CQL runs on an in-memory store (Cql, Store), which also computes the 2.x system tables. An
 * opcode it does not serve (PREPARE, EXECUTE, BATCH, REGISTER, ...) gets ERROR 0x000A.
 */
package stubs.cassandra;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CassandraServer implements Closeable {

    static final int ERROR = 0, STARTUP = 1, READY = 2, AUTHENTICATE = 3, OPTIONS = 5, SUPPORTED = 6, QUERY = 7, RESULT = 8,
            AUTH_RESPONSE = 15, AUTH_SUCCESS = 16;
    static final String AUTHENTICATOR = "org.apache.cassandra.auth.PasswordAuthenticator";

    private final ServerSocket server;
    private final Store store = new Store();
    /** The session of execute(String) */
    private final Store.Session setup = new Store.Session();
    /** Text part, code and message of each pending failNext */
    private final List<Object[]> failures = new ArrayList<>();
    private volatile String user;
    private volatile String password;

    /** What a client connection has done so far. */
    private static final class Connection {
        int version;
        boolean started;
        boolean authenticated;
        final Store.Session session = new Store.Session();
    }

    /** Listens on the loopback port given (0: a free one), as release 2.2.8 with no login. */
    public CassandraServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        start(this::accept);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** Sets the release reported and the highest protocol served: "2.0.17" v2, "2.1.9" v3, "2.2.8" v4. */
    public CassandraServer release(String release) {
        if (!release.matches("2\\.[012]\\.\\d+")) {
            throw new IllegalArgumentException("A 2.0, 2.1 or 2.2 release is expected: " + release);
        }
        synchronized (store) {
            store.release = release;
        }
        return this;
    }

    /** From now on STARTUP asks for a login by PasswordAuthenticator, which takes this user and password. */
    public CassandraServer auth(String user, String password) {
        this.user = user;
        this.password = password;
        return this;
    }

    /** Runs CQL statements (separated by ';') on the store, failing with the server's message. */
    public void execute(String cql) {
        synchronized (store) {
            try {
                Cql text = new Cql(store, setup, cql);
                for (Cql.Stmt stmt = text.next(); stmt != null; stmt = text.next()) {
                    stmt.run();
                }
            } catch (CqlError e) {
                throw e.code == CqlError.ALREADY_EXISTS ? new IllegalStateException(e.getMessage())
                        : new IllegalArgumentException(e.getMessage());
            }
        }
    }

    /** The next QUERY whose CQL contains textPart gets an ERROR with this code and message, once. */
    public void failNext(String textPart, int code, String message) {
        synchronized (failures) {
            failures.add(new Object[] {textPart, code, message});
        }
    }

    private static void start(Runnable job) {
        Thread thread = new Thread(job, "cassandra-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                start(() -> serve(socket));
            }
        } catch (IOException closed) {
            // the server socket was closed
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            Connection connection = new Connection();
            while (true) {
                int first = in.read();
                if (first < 0) {
                    return;
                }
                int version = first & 0x7F;
                int flags = in.readUnsignedByte();
                int stream = version < 3 ? in.readByte() : in.readShort();
                int opcode = in.readUnsignedByte();
                int length = in.readInt();
                byte[] body = length < 0 || length > 256 << 20 ? new byte[0] : in.readNBytes(length);
                if (body.length < length) {
                    return; // a frame cut short, or one too long to read
                }
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                int kind;
                try {
                    CqlError.raise((flags & 0x01) != 0, CqlError.PROTOCOL,
                            "Compressed frames are not served (no compression was negotiated)");
                    kind = handle(connection, version, opcode, ByteBuffer.wrap(body), new DataOutputStream(reply));
                } catch (RuntimeException e) {
                    reply.reset();
                    reply.write(error(e instanceof CqlError cql ? cql : e instanceof BufferUnderflowException
                            ? new CqlError(CqlError.PROTOCOL, "Not enough bytes to read the body of opcode " + opcode)
                            : new CqlError(CqlError.SERVER, String.valueOf(e))));
                    kind = ERROR;
                }
                out.write(frame(version, stream, kind, reply.toByteArray()));
                out.flush();
            }
        } catch (IOException gone) {
            // the client went away
        }
    }

    /** Answers one request: writes the body of the response and returns its opcode. */
    private int handle(Connection connection, int version, int opcode, ByteBuffer body, DataOutputStream out) throws IOException {
        int max;
        synchronized (store) {
            max = store.maxProtocol();
        }
        // Protocol v1 is refused here, although 2.0 to 2.2 servers also speak it.
        if (version < 2 || version > max) {
            throw new CqlError(CqlError.PROTOCOL, "Invalid or unsupported protocol version: " + version);
        } else if (connection.version != 0 && version != connection.version) {
            throw new CqlError(CqlError.PROTOCOL, "Invalid message version. Got " + version
                    + " but previous messages on this connection had version " + connection.version);
        }
        connection.version = version;
        switch (opcode) {
            case STARTUP:
                Map<String, String> options = new HashMap<>();
                for (int n = body.getShort(); n > 0; n--) {
                    options.put(readString(body), readString(body));
                }
                if (!options.containsKey("CQL_VERSION")) {
                    throw new CqlError(CqlError.PROTOCOL, "Missing value CQL_VERSION in STARTUP message");
                } else if (options.containsKey("COMPRESSION")) {
                    throw new CqlError(CqlError.PROTOCOL, "Unknown compression algorithm: " + options.get("COMPRESSION"));
                }
                connection.started = true;
                connection.authenticated = user == null;
                if (connection.authenticated) {
                    return READY;
                }
                writeString(out, AUTHENTICATOR);
                return AUTHENTICATE;
            case OPTIONS:
                out.writeShort(2);
                writeString(out, "CQL_VERSION");
                out.writeShort(1);
                synchronized (store) {
                    writeString(out, store.cqlVersion());
                }
                writeString(out, "COMPRESSION");
                // Sends an empty COMPRESSION list, where a real 2.x server lists the algorithms it
                // supports, such as lz4 and snappy.
                out.writeShort(0);
                return SUPPORTED;
            case AUTH_RESPONSE:
                CqlError.raise(!connection.started || connection.authenticated, CqlError.PROTOCOL,
                        "Unexpected message AUTH_RESPONSE");
                byte[] token = new byte[Math.max(body.getInt(), 0)];
                body.get(token);
                String[] parts = new String(token, StandardCharsets.UTF_8).split("\0", -1);
                // The SASL PLAIN token is compared with the single configured user and password; a
                // real PasswordAuthenticator checks hashed credentials stored in its system_auth
                // tables.
                CqlError.raise(parts.length != 3 || !parts[1].equals(user) || !parts[2].equals(password), CqlError.BAD_CREDENTIALS,
                        "Username and/or password are incorrect");
                connection.authenticated = true;
                out.writeInt(-1);
                return AUTH_SUCCESS;
            case QUERY:
                if (!connection.started) {
                    throw new CqlError(CqlError.PROTOCOL, "Unexpected message QUERY, expecting STARTUP or OPTIONS");
                } else if (!connection.authenticated) {
                    throw new CqlError(CqlError.UNAUTHORIZED, "You have not logged in");
                }
                query(connection, version, body, out);
                return RESULT;
            default:
                throw new CqlError(CqlError.PROTOCOL, "Opcode " + opcode + " is not served by this server");
        }
    }

    private void query(Connection connection, int version, ByteBuffer body, DataOutputStream out) throws IOException {
        byte[] text = new byte[body.getInt()];
        body.get(text);
        String cql = new String(text, StandardCharsets.UTF_8);
        // The consistency level is read and ignored, and every query runs on the one in-memory
        // store as if any level were met.
        body.getShort(); // consistency
        int flags = body.get() & 0xFF;
        // Bound values are refused, where a real server binds them. The skip-metadata,
        // serial-consistency and timestamp flags are ignored, so result metadata is always sent.
        CqlError.raise((flags & 0x01) != 0, CqlError.INVALID, "Bound values are not served: send the values in the CQL text");
        int pageSize = (flags & 0x04) != 0 ? body.getInt() : -1;
        int start = 0;
        if ((flags & 0x08) != 0) {
            int length = body.getInt();
            // The paging state here is a 4-byte row offset into the full result, not the opaque
            // serialized position a real server returns, so only states this stub produced are
            // accepted.
            CqlError.raise(length != 4 || (start = body.getInt()) < 0, CqlError.INVALID, "Invalid value for the paging state");
        }
        synchronized (failures) {
            for (Iterator<Object[]> i = failures.iterator(); i.hasNext(); ) {
                Object[] failure = i.next();
                if (cql.contains((String) failure[0])) {
                    i.remove();
                    throw new CqlError((Integer) failure[1], (String) failure[2]);
                }
            }
        }
        Store.Result result;
        synchronized (store) {
            result = new Cql(store, connection.session, cql).single().run();
        }
        out.writeInt(result.kind());
        if (result.kind() == 2) {
            rows(out, result, version, pageSize, start);
        } else if (result.kind() == 5) {
            writeString(out, result.change());
            if (version >= 3) {
                writeString(out, result.target());
            }
        }
        if (result.kind() >= 3) {
            writeString(out, result.keyspace());
        }
        if (result.kind() == 5 && (version < 3 || result.name() != null)) {
            writeString(out, result.name() == null ? "" : result.name());
        }
    }

    /** A Rows body: metadata with a global table spec, the paging state while rows remain, the rows of the page. */
    private static void rows(DataOutputStream out, Store.Result result, int version, int pageSize, int start) throws IOException {
        List<Object[]> rows = result.rows();
        start = Math.min(start, rows.size());
        int end = pageSize > 0 ? (int) Math.min(rows.size(), (long) start + pageSize) : rows.size();
        out.writeInt(0x01 | (end < rows.size() ? 0x02 : 0));
        out.writeInt(result.names().size());
        if (end < rows.size()) {
            out.writeInt(4);
            out.writeInt(end);
        }
        writeString(out, result.keyspace());
        writeString(out, result.table());
        for (int i = 0; i < result.names().size(); i++) {
            writeString(out, result.names().get(i));
            result.types().get(i).option(out, version);
        }
        out.writeInt(end - start);
        for (Object[] row : rows.subList(start, end)) {
            for (int i = 0; i < row.length; i++) {
                byte[] value = row[i] == null ? new byte[0] : result.types().get(i).encode(row[i], version);
                out.writeInt(row[i] == null ? -1 : value.length);
                out.write(value);
            }
        }
    }

    /** An ERROR body: code, message, and the extra fields of the codes that have some. */
    private static byte[] error(CqlError e) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(e.code);
        writeString(out, e.getMessage());
        // The consistency and counts are fixed, where a real server reports the request's own
        // level and the actual replica counts.
        if (e.code >= 0x1000 && e.code <= 0x1200) { // unavailable, write or read timeout: QUORUM, 1 required, 0 alive or received
            out.writeShort(4);
            out.writeInt(e.code == 0x1000 ? 1 : 0);
            out.writeInt(e.code == 0x1000 ? 0 : 1);
        }
        // The write type is always SIMPLE, where a real server names the kind of write that timed
        // out.
        if (e.code == 0x1100) {
            writeString(out, "SIMPLE");
        } else if (e.code == 0x1200) {
            out.writeByte(0); // no data present
        } else if (e.code == CqlError.ALREADY_EXISTS) {
            writeString(out, e.keyspace == null ? "" : e.keyspace);
            writeString(out, e.table == null ? "" : e.table);
        } else if (e.code == 0x2500) {
            out.writeShort(0); // unprepared: an empty statement id
        }
        return bytes.toByteArray();
    }

    /** A response frame: the request's version with the response bit, its stream id, the opcode and the body. */
    private static byte[] frame(int version, int stream, int opcode, byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(version | 0x80);
        // Response flags are always 0: a request's tracing flag is ignored, so no tracing session
        // id comes back as it would from a real server.
        out.writeByte(0);
        if (version < 3) {
            out.writeByte(stream);
        } else {
            out.writeShort(stream);
        }
        out.writeByte(opcode);
        out.writeInt(body.length);
        out.write(body);
        return bytes.toByteArray();
    }

    /** A [string]: an unsigned short length and UTF-8 bytes. */
    static void writeString(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    private static String readString(ByteBuffer body) {
        byte[] bytes = new byte[body.getShort() & 0xFFFF];
        body.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** java -cp stubs/target/classes stubs.cassandra.CassandraServer [port [release [user password]]]: serves until stopped. */
    public static void main(String[] args) throws Exception {
        CassandraServer server = new CassandraServer(args.length > 0 ? Integer.parseInt(args[0]) : 9042);
        String release = args.length > 1 ? args[1] : "2.2.8";
        server.release(release);
        if (args.length > 3) {
            server.auth(args[2], args[3]);
        }
        System.out.println("Cassandra " + release + " stand-in listening on 127.0.0.1:" + server.getPort()
                + (args.length > 3 ? " (login " + args[2] + ")" : ""));
        Thread.currentThread().join();
    }
}
