/*
 * Stand-in for a SQL Server, for the TDS request handler of 006_tds: it listens on loopback and
 * answers TDS packets as MS-TDS says. It reads each request message (8-byte packet headers, packets
 * up to the one marked EOM) and answers in one reply packet (type 0x04): an Attention (type 6) with
 * a DONE token carrying DONE_ATTN; a packet type it does not serve with an ERROR token and a DONE
 * carrying DONE_ERROR.
 */
package stubs.tds;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Serves each connection on its own daemon thread, reading request packets only for their headers
 * and sending one reply per message; unlike SQL Server, it never completes a prelogin or login or
 * runs a batch, since every message other than an Attention gets the same error.
 */
public class TdsServer implements Closeable {

    static final int ATTENTION = 6;
    static final int TABULAR_RESULT = 4;
    static final int STATUS_EOM = 0x01;
    static final int ERROR = 0xAA;
    static final int DONE = 0xFD;
    static final int DONE_ERROR = 0x0002;
    static final int DONE_ATTN = 0x0020;
    /** Number of a message raised with no number of its own */
    static final int ERROR_NUMBER = 50000;

    private final ServerSocket server;

    /** Listens on the loopback port given (0: a free one). */
    public TdsServer(int port) throws IOException {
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

    private static void start(Runnable job) {
        Thread thread = new Thread(job, "tds-stand-in");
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
            while (true) {
                int type;
                int status;
                do {
                    type = in.read();
                    if (type < 0) {
                        return;
                    }
                    status = in.readUnsignedByte();
                    int length = in.readUnsignedShort();
                    in.skipNBytes(length - 4); // SPID, packet id, window, data
                } while ((status & STATUS_EOM) == 0);
                out.write(reply(type));
            }
        } catch (IOException gone) {
            // the client went away
        }
    }

    /** The reply to a request message of the given packet type. */
    static byte[] reply(int type) {
        ByteBuffer reply = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        reply.position(8);
        int doneStatus = DONE_ATTN;
        if (type != ATTENTION) {
            String text = "Packet type " + type + " is not served";
            reply.put((byte) ERROR).putShort((short) (4 + 1 + 1 + 2 + 2 * text.length() + 1 + 1 + 4))
                    .putInt(ERROR_NUMBER).put((byte) 1).put((byte) 16) // number, state, class
                    .putShort((short) text.length()).put(text.getBytes(StandardCharsets.UTF_16LE))
                    .put((byte) 0).put((byte) 0).putInt(0); // no server name, no procedure, line 0
            doneStatus = DONE_ERROR;
        }
        reply.put((byte) DONE).putShort((short) doneStatus).putShort((short) 0).putLong(0);
        int length = reply.position();
        // The SPID stays 0 in every reply, where SQL Server puts the session's own SPID.
        reply.order(ByteOrder.BIG_ENDIAN).put(0, (byte) TABULAR_RESULT).put(1, (byte) STATUS_EOM)
                .putShort(2, (short) length).put(6, (byte) 1); // SPID 0, packet id 1, window 0
        return Arrays.copyOf(reply.array(), length);
    }

    /** java -cp stubs/target/classes stubs.tds.TdsServer [port]: serves until stopped. */
    public static void main(String[] args) throws Exception {
        TdsServer server = new TdsServer(args.length > 0 ? Integer.parseInt(args[0]) : 1433);
        System.out.println("TDS stand-in listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
