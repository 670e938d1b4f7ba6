// Stand-in for a MongoDB server that requires a login, on loopback: mongo-java-server's in-memory backend serves
// the wire protocol, and this launcher adds what it lacks, a login per client connection against one configured
// user, by SCRAM-SHA-1 (RFC 5802) or MONGODB-CR, who may then read and write every database but admin. It starts
// with the database shop (orders, customers).
package stubs.mongo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.QueryResult;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.wire.message.ClientRequest;
import de.bwaldvogel.mongo.wire.message.MongoDelete;
import de.bwaldvogel.mongo.wire.message.MongoInsert;
import de.bwaldvogel.mongo.wire.message.MongoQuery;
import de.bwaldvogel.mongo.wire.message.MongoUpdate;

import io.netty.channel.Channel;

/**
 * A running stand-in. Start it with {@link #start(String, String, String)} on a free port (tests) or with
 * {@link #main} on a given one; {@link #close()} stops it. The mechanism {@code scram} makes it report server
 * version 3.6 (wire version 6), {@code cr} version 3.0 (wire version 2); both logins are served either way.
 */
public final class MongoStandIn implements AutoCloseable
{
    private static final int ITERATIONS = 10000;
    private static final int UNAUTHORIZED = 13;
    private static final int AUTHENTICATION_FAILED = 18;
    /** Commands served before a login */
    private static final Set<String> OPEN_COMMANDS =
            Set.of("ismaster", "buildinfo", "getnonce", "authenticate", "saslstart", "saslcontinue", "getlasterror");

    private final MongoServer server;
    private final MemoryBackend backend;
    private final int port;

    private MongoStandIn(int port, String user, String password, String mechanism)
    {
        LoginBackend backend = new LoginBackend(user, password);
        if ("scram".equalsIgnoreCase(mechanism))
            backend.version(ServerVersion.MONGO_3_6);
        else if (!"cr".equalsIgnoreCase(mechanism))
            throw new IllegalArgumentException("mechanism is scram or cr: " + mechanism);
        seed(backend);
        this.backend = backend;
        server = new MongoServer(backend);
        server.bind("127.0.0.1", port);
        this.port = server.getLocalAddress().getPort();
    }

    /** Starts a stand-in on a free loopback port for the given user, password and mechanism (scram or cr). */
    public static MongoStandIn start(String user, String password, String mechanism)
    {
        return new MongoStandIn(0, user, password, mechanism);
    }

    public int getPort()
    {
        return port;
    }

    /** The backend, for a test that changes the data behind the server's back. */
    public MemoryBackend getBackend()
    {
        return backend;
    }

    @Override
    public void close()
    {
        server.shutdownNow();
    }

    /** Arguments: port, user, password, scram|cr. */
    public static void main(String[] args)
    {
        if (4 != args.length)
        {
            System.err.println("usage: MongoStandIn <port> <user> <password> scram|cr");
            System.exit(2);
        }
        MongoStandIn standIn = new MongoStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("MongoDB stand-in (" + args[3] + ") on 127.0.0.1:" + standIn.getPort());
    }

    /** shop.orders: five orders with a nested address and an array of items; shop.customers: three customers. */
    private static void seed(MemoryBackend backend)
    {
        MongoCollection<?> orders = backend.resolveDatabase("shop")
                .createCollectionOrThrowIfExists("orders", CollectionOptions.withDefaults());
        MongoCollection<?> customers = backend.resolveDatabase("shop")
                .createCollectionOrThrowIfExists("customers", CollectionOptions.withDefaults());
        for (int i = 1; i <= 5; i++)
        {
            orders.addDocument(new Document("_id", i).append("name", "n" + i).append("qty", i * 10)
                    .append("address", new Document("city", "c" + i).append("zip", 1000 + i))
                    .append("items", List.of(new Document("sku", "s" + i).append("n", i),
                            new Document("sku", "t" + i).append("n", 2))));
        }
        for (int i = 1; i <= 3; i++)
            customers.addDocument(new Document("_id", i).append("name", String.valueOf((char) ('a' + i - 1))).append("qty", i));
    }

    /** Where one client connection stands in its login. */
    private static final class Login
    {
        boolean done;
        /** MONGODB-CR: the nonce last handed out */
        String nonce;
        /** SCRAM-SHA-1: the conversation so far */
        String clientFirstBare;
        String serverFirst;
        String serverNonce;
        byte[] saltedPassword;
        boolean proven;
    }

    /** The in-memory backend, behind a login per client connection; its database list leaves out admin. */
    private static final class LoginBackend extends MemoryBackend
    {
        private final String user;
        /** hex(md5(user:mongo:password)), the password as both mechanisms use it */
        private final String digest;
        private final SecureRandom random = new SecureRandom();
        private final Map<Channel, Login> logins = new ConcurrentHashMap<>();
        /** A write refused before login, reported by the next getlasterror of that connection */
        private final Map<Channel, String> refusedWrites = new ConcurrentHashMap<>();

        LoginBackend(String user, String password)
        {
            this.user = user;
            this.digest = md5Hex(user + ":mongo:" + password);
        }

        @Override
        protected Set<String> listDatabaseNames()
        {
            Set<String> names = new TreeSet<>(super.listDatabaseNames());
            names.remove("admin");
            return names;
        }

        private Login login(Channel channel)
        {
            return logins.computeIfAbsent(channel, c -> new Login());
        }

        @Override
        public CompletionStage<Document> handleCommandAsync(Channel channel, String database, String command, Document query)
        {
            Login login = login(channel);
            String name = command.toLowerCase(Locale.ROOT);
            try
            {
                switch (name)
                {
                case "getnonce":
                    login.nonce = HexFormat.of().formatHex(randomBytes(8));
                    return ok(new Document("nonce", login.nonce));
                case "authenticate":
                    return authenticate(login, query);
                case "saslstart":
                    return saslStart(login, query);
                case "saslcontinue":
                    return saslContinue(login, query);
                case "getlasterror":
                    String refused = refusedWrites.remove(channel);
                    if (null != refused)
                        return ok(new Document("err", refused).append("code", UNAUTHORIZED).append("n", 0));
                    break;
                default:
                    // The user reads every database but admin, whose collections it may not list.
                    if (!login.done && !OPEN_COMMANDS.contains(name) || "admin".equals(database) && "listcollections".equals(name))
                        return CompletableFuture.failedFuture(notAuthorized(database));
                }
            }
            catch (GeneralSecurityException | RuntimeException e)
            {
                return authFailed();
            }
            return super.handleCommandAsync(channel, database, command, query);
        }

        /** MONGODB-CR: the key is md5hex(nonce + user + md5hex(user:mongo:password)) for the nonce handed out. */
        private CompletionStage<Document> authenticate(Login login, Document query)
        {
            String nonce = (String) query.get("nonce");
            // The one user is accepted whatever database the authenticate command names, whereas
            // MongoDB looks the user up in that database.
            if (null == login.nonce || !login.nonce.equals(nonce) || !user.equals(query.get("user"))
                    || !md5Hex(nonce + user + digest).equals(query.get("key")))
                return authFailed();
            login.nonce = null;
            login.done = true;
            return ok(new Document("dbname", query.get("authenticate")).append("user", user));
        }

        /** SCRAM-SHA-1, first step: reads "n,,n=user,r=nonce" and answers the salt, iterations and nonce. */
        private CompletionStage<Document> saslStart(Login login, Document query) throws GeneralSecurityException
        {
            String first = text(query);
            if (!"SCRAM-SHA-1".equals(query.get("mechanism")) || !first.startsWith("n,,"))
                return authFailed();
            login.clientFirstBare = first.substring(3);
            login.proven = false;
            // SCRAM likewise matches the one user whatever database saslStart runs on.
            if (!user.equals(attribute(login.clientFirstBare, 'n').replace("=2C", ",").replace("=3D", "=")))
                return authFailed();
            // A fresh salt is drawn on every login, whereas a MongoDB server keeps one salt per
            // user in its stored credentials, so here the server-first message differs between two
            // logins of the same user.
            byte[] salt = randomBytes(16);
            login.serverNonce = attribute(login.clientFirstBare, 'r') + Base64.getEncoder().encodeToString(randomBytes(18));
            login.serverFirst = "r=" + login.serverNonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
            PBEKeySpec spec = new PBEKeySpec(digest.toCharArray(), salt, ITERATIONS, 160);
            login.saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return conversation(false, login.serverFirst);
        }

        /**
         * SCRAM-SHA-1, next steps: checks the client proof of "c=biws,r=nonce,p=proof" and answers the server
         * signature; once the proof is checked, the closing empty step answers done.
         */
        private CompletionStage<Document> saslContinue(Login login, Document query) throws GeneralSecurityException
        {
            if (null == login.serverFirst)
                return authFailed();
            if (login.proven)
                return conversation(true, "");
            String last = text(query);
            int proofAt = last.lastIndexOf(",p=");
            // Only the nonce and the proof are checked here; the channel-binding attribute c= goes
            // into the auth message but is not compared with the gs2 header, as RFC 5802 has a
            // server do.
            if (proofAt < 0 || !login.serverNonce.equals(attribute(last, 'r')))
                return authFailed();
            String authMessage = login.clientFirstBare + "," + login.serverFirst + "," + last.substring(0, proofAt);
            byte[] clientKey = hmac(login.saltedPassword, "Client Key");
            byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(clientKey);
            byte[] signature = hmac(storedKey, authMessage);
            byte[] proof = Base64.getDecoder().decode(last.substring(proofAt + 3));
            if (proof.length != signature.length)
                return authFailed();
            for (int i = 0; i < proof.length; i++)
                proof[i] ^= signature[i];
            if (!MessageDigest.isEqual(storedKey, MessageDigest.getInstance("SHA-1").digest(proof)))
                return authFailed();
            login.proven = true;
            login.done = true;
            byte[] serverSignature = hmac(hmac(login.saltedPassword, "Server Key"), authMessage);
            return conversation(false, "v=" + Base64.getEncoder().encodeToString(serverSignature));
        }

        @Override
        public CompletionStage<QueryResult> handleQueryAsync(MongoQuery query)
        {
            if (!login(query.getChannel()).done)
                return CompletableFuture.failedFuture(notAuthorized(query.getDatabaseName()));
            return super.handleQueryAsync(query);
        }

        @Override
        public CompletionStage<Void> handleInsertAsync(MongoInsert insert)
        {
            return refused(insert) ? CompletableFuture.completedFuture(null) : super.handleInsertAsync(insert);
        }

        @Override
        public CompletionStage<Void> handleUpdateAsync(MongoUpdate update)
        {
            return refused(update) ? CompletableFuture.completedFuture(null) : super.handleUpdateAsync(update);
        }

        @Override
        public CompletionStage<Void> handleDeleteAsync(MongoDelete delete)
        {
            return refused(delete) ? CompletableFuture.completedFuture(null) : super.handleDeleteAsync(delete);
        }

        /** True when the write comes before a login; its error is kept for the next getlasterror. */
        private boolean refused(ClientRequest write)
        {
            if (login(write.getChannel()).done)
                return false;
            refusedWrites.put(write.getChannel(), notAuthorized(write.getDatabaseName()).getMessageWithoutErrorCode());
            return true;
        }

        @Override
        public void handleClose(Channel channel)
        {
            logins.remove(channel);
            refusedWrites.remove(channel);
            super.handleClose(channel);
        }

        private byte[] randomBytes(int count)
        {
            byte[] bytes = new byte[count];
            random.nextBytes(bytes);
            return bytes;
        }
    }

    private static MongoServerError notAuthorized(String database)
    {
        // The message ends at "to execute command", whereas a MongoDB server appends the command
        // document itself.
        return new MongoServerError(UNAUTHORIZED, "not authorized on " + database + " to execute command");
    }

    /** The reply to a failed login step; ok is a double, as in every reply. */
    private static CompletionStage<Document> authFailed()
    {
        return CompletableFuture.completedFuture(
                new Document("ok", 0.0).append("errmsg", "auth failed").append("code", AUTHENTICATION_FAILED));
    }

    private static CompletionStage<Document> ok(Document reply)
    {
        return CompletableFuture.completedFuture(reply.append("ok", 1.0));
    }

    private static CompletionStage<Document> conversation(boolean done, String payload)
    {
        return ok(new Document("conversationId", 1).append("done", done)
                .append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))));
    }

    /** The SASL payload of a command, as text. */
    private static String text(Document query)
    {
        return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
    }

    /** The value of "name=value" in a SCRAM message, or "" when absent. */
    private static String attribute(String message, char name)
    {
        for (String part : message.split(","))
        {
            if (part.length() > 1 && part.charAt(0) == name && part.charAt(1) == '=')
                return part.substring(2);
        }
        return "";
    }

    private static byte[] hmac(byte[] key, String text) throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5Hex(String text)
    {
        try
        {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
