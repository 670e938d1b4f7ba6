// Stand-in for a Salesforce org as the Salesforce driver (003) reaches it, over https on 127.0.0.1:443 with a
// self-signed certificate: the partner SOAP API (login, describe, SOQL, DML, ...) and the metadata SOAP API on
// Apache CXF, and the Bulk API and report URLs beside them on the same Jetty, all on one in-memory Store.
package stubs.sforce;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.service.model.BindingOperationInfo;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * A running stand-in. Start it with {@link #start(String, String, String)} (tests) or {@link #main}; login takes
 * the user and the password with the security token appended. {@link #close()} stops it and frees the port.
 */
public final class SforceStandIn implements AutoCloseable
{
    static final String HOST = "127.0.0.1";
    static final int PORT = 443;
    /** The base of the URLs the login reply hands out; the driver drops the port, so it is always 443. */
    static final String BASE_URL = "https://" + HOST;
    static final String PARTNER_PATH = "/services/Soap/u/30.0";
    static final String METADATA_PATH = "/services/Soap/m/30.0";
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    final Store store;
    private final String user;
    private final String password;
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Bus bus;
    private final List<Server> servers = new ArrayList<>();

    private SforceStandIn(String user, String password, String securityToken) throws Exception
    {
        this.user = user;
        // Login here always needs the security token appended, unless the token passed in is
        // empty. Salesforce also accepts the bare password from a trusted IP range.
        this.password = password + securityToken;
        this.store = new Store(user);
        Bus previous = BusFactory.getThreadDefaultBus(false);
        bus = BusFactory.newInstance().createBus();
        BusFactory.setThreadDefaultBus(previous);
        if (BusFactory.getDefaultBus(false) == bus)
            BusFactory.setDefaultBus(null);
        try
        {
            JettyHTTPServerEngineFactory engines = bus.getExtension(JettyHTTPServerEngineFactory.class);
            engines.setTLSServerParametersForPort(HOST, PORT, tls());
            JettyHTTPServerEngine engine = engines.createJettyHTTPServerEngine(HOST, PORT, "https");
            QueuedThreadPool threads = new QueuedThreadPool();
            threads.setDaemon(true);
            threads.setName("sforce-stand-in");
            engine.setThreadPool(threads);
            engine.setHandlers(List.of(new RestHandler(this)));
            publish(new PartnerPort(this), PARTNER_PATH);
            publish(new MetadataPort(this), METADATA_PATH);
        }
        catch (Exception | Error e)
        {
            close();
            throw e;
        }
    }

    /** Starts on https://127.0.0.1:443 with a fresh seeded store; login takes user, and password + securityToken appended. */
    public static SforceStandIn start(String user, String password, String securityToken) throws Exception
    {
        return new SforceStandIn(user, password, securityToken);
    }

    private static TLSServerParameters tls() throws Exception
    {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = SforceStandIn.class.getResourceAsStream("keystore.p12"))
        {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, STORE_PASSWORD);
        TLSServerParameters tls = new TLSServerParameters();
        tls.setKeyManagers(managers.getKeyManagers());
        return tls;
    }

    /** Publishes a port at the path; it also answers below the path (the org id the login reply appends). */
    private void publish(Object port, String path)
    {
        JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
        factory.setBus(bus);
        factory.setServiceBean(port);
        factory.setAddress("https://" + HOST + ":" + PORT + path);
        factory.getInInterceptors().add(new AbstractPhaseInterceptor<Message>(Phase.PRE_INVOKE)
        {
            @Override
            public void handleMessage(Message message)
            {
                BindingOperationInfo operation = message.getExchange().getBindingOperationInfo();
                if (operation != null)
                    log("SOAP " + operation.getName().getLocalPart());
            }
        });
        servers.add(factory.create());
    }

    /** Stops the server; the port is free again right away. */
    @Override
    public void close()
    {
        for (Server server : servers)
            server.destroy();
        servers.clear();
        bus.shutdown(true);
        JettyHTTPServerEngineFactory.destroyForPort(PORT);
    }

    /** Every session id handed out so far becomes invalid (INVALID_SESSION_ID), so relogin can be tried. */
    public void expireSessions()
    {
        sessions.clear();
    }

    /**
     * What was served, in order: "SOAP &lt;operation&gt;" for each SOAP call and "&lt;METHOD&gt; &lt;path&gt;" for each
     * other HTTP request; a copy.
     */
    public List<String> requests()
    {
        synchronized (log)
        {
            return new ArrayList<>(log);
        }
    }

    void log(String entry)
    {
        log.add(entry);
    }

    /** A new session id for the user and password (with the token), or null. */
    String login(String username, String passwordAndToken)
    {
        if (!user.equals(username) || !password.equals(passwordAndToken))
            return null;
        String session = Store.ORG_ID + "!" + UUID.randomUUID().toString().replace("-", "");
        // Sessions here never time out on their own and end only through expireSessions.
        // Salesforce sessions lapse after the org's inactivity timeout.
        sessions.add(session);
        return session;
    }

    boolean isSession(String sessionId)
    {
        return sessionId != null && sessions.contains(sessionId);
    }

    /** Runs the stand-in until the process is stopped: {@code user password securityToken}. */
    public static void main(String[] args)
    {
        if (args.length != 3)
        {
            System.err.println("usage: SforceStandIn user password securityToken");
            System.exit(2);
        }
        try
        {
            start(args[0], args[1], args[2]);
            System.out.println("Salesforce stand-in on " + BASE_URL + PARTNER_PATH + " (login), Bulk API and reports on "
                + BASE_URL + "/");
            new CountDownLatch(1).await();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
