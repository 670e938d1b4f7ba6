// Stand-in for a HiveServer2 / Spark Thrift server in binary mode, on loopback: TCLIService over libthrift's
// binary protocol, SASL PLAIN and 4-byte-length frames on one port, plain unframed messages (NOSASL) on another,
// and SQL run in an in-memory H2 database of its own.
package stubs.hive;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hive.service.rpc.thrift.TCLIService;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TSaslServerTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.TTransportFactory;

/**
 * A running stand-in. Start it with {@link #start(String, String)} on free ports (tests) or with {@link #main} on
 * given ports; {@link #close()} stops it and drops its database.
 */
public final class HiveServerStandIn implements AutoCloseable
{
    private static final AtomicInteger DATABASES = new AtomicInteger();

    static
    {
        PlainSaslServer.register();
    }

    /** Holds the in-memory database open while the stand-in runs. */
    private final Connection keeper;
    private final CliService saslService;
    private final CliService plainService;
    private final TServer saslServer;
    private final TServer plainServer;
    private final int saslPort;
    private final int plainPort;

    private HiveServerStandIn(int saslPort, int plainPort, String user, String password)
            throws SQLException, TTransportException
    {
        String url = "jdbc:h2:mem:hive-stand-in-" + DATABASES.incrementAndGet() + ";DATABASE_TO_LOWER=TRUE";
        keeper = DriverManager.getConnection(url);
        keeper.createStatement().execute("CREATE SCHEMA \"" + CliService.DEFAULT_DATABASE + "\"");
        saslService = new CliService(url, user, password, false);
        plainService = new CliService(url, user, password, true);
        ExecutorService workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "hive-stand-in-worker");
            t.setDaemon(true);
            return t;
        });
        TSaslServerTransport.Factory sasl = new TSaslServerTransport.Factory();
        // Only the one user and password given here pass PLAIN, whereas a HiveServer2 hands PLAIN
        // credentials to its configured authentication provider, which under authentication NONE
        // accepts any password.
        sasl.addServerDefinition("PLAIN", "hive", "localhost", Map.of("user", user, "password", password), null);
        TServerSocket saslSocket = socket(saslPort);
        TServerSocket plainSocket = socket(plainPort);
        this.saslPort = saslSocket.getServerSocket().getLocalPort();
        this.plainPort = plainSocket.getServerSocket().getLocalPort();
        // Both transports run at once over one database, whereas a HiveServer2 instance serves
        // only the one authentication mode it is configured with.
        saslServer = serve(saslSocket, saslService, sasl, workers);
        plainServer = serve(plainSocket, plainService, new TTransportFactory(), workers);
    }

    /** Starts a stand-in on two free loopback ports that accepts the given user and password. */
    public static HiveServerStandIn start(String user, String password) throws SQLException, TTransportException
    {
        return new HiveServerStandIn(0, 0, user, password);
    }

    /** Starts a stand-in on the given loopback ports (0 picks a free one). */
    public static HiveServerStandIn start(int saslPort, int plainPort, String user, String password)
            throws SQLException, TTransportException
    {
        return new HiveServerStandIn(saslPort, plainPort, user, password);
    }

    private static TServerSocket socket(int port) throws TTransportException
    {
        // Binds the loopback address only, whereas a HiveServer2 binds the host it is configured
        // for.
        return new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    private static TServer serve(TServerSocket socket, CliService service, TTransportFactory transports,
            ExecutorService workers)
    {
        TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
                .processor(new TCLIService.Processor<>(service)).transportFactory(transports)
                .protocolFactory(new TBinaryProtocol.Factory()).executorService(workers));
        Thread thread = new Thread(server::serve, "hive-stand-in");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /** The port that speaks SASL PLAIN, then framed messages. */
    public int saslPort()
    {
        return saslPort;
    }

    /** The port that speaks unframed messages without SASL. */
    public int plainPort()
    {
        return plainPort;
    }

    /** The sessions open on both ports. */
    public int openSessions()
    {
        return saslService.sessions.size() + plainService.sessions.size();
    }

    /** The operations open on both ports. */
    public int openOperations()
    {
        return saslService.operations.size() + plainService.operations.size();
    }

    /** Whether GetTables is served, or refused as by a server without the call. */
    public void serveGetTables(boolean serve)
    {
        saslService.serveGetTables = serve;
        plainService.serveGetTables = serve;
    }

    @Override
    public void close() throws SQLException
    {
        saslServer.stop();
        plainServer.stop();
        saslService.close();
        plainService.close();
        keeper.close();
    }

    /** Arguments: SASL port, plain port, user, password. Runs until the process is stopped. */
    public static void main(String[] args) throws Exception
    {
        if (4 != args.length)
        {
            System.err.println("usage: HiveServerStandIn <sasl-port> <plain-port> <user> <password>");
            System.exit(2);
        }
        HiveServerStandIn server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
        System.out.println("HiveServer2 stand-in: SASL PLAIN on 127.0.0.1:" + server.saslPort()
                + ", no SASL on 127.0.0.1:" + server.plainPort());
        Thread.currentThread().join();
    }
}
