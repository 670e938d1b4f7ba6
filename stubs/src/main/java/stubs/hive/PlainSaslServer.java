// Stand-in for the SASL PLAIN server mechanism of a HiveServer2 (the JDK ships only the PLAIN client):
// it checks the client's "authzid\0user\0password" message against the one user the stand-in was started with.
package stubs.hive;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

/** PLAIN (RFC 4616) server side; the expected user and password come in the properties "user" and "password". */
final class PlainSaslServer implements SaslServer
{
    private final Map<String, ?> props;
    private String user;

    private PlainSaslServer(Map<String, ?> props)
    {
        this.props = props;
    }

    /** Makes PLAIN known to {@link Sasl#createSaslServer}, which libthrift's SASL server transport calls. */
    static void register()
    {
        Security.addProvider(new Provider("HiveStandInPlain", "1.0", "SASL PLAIN server")
        {
            {
                put("SaslServerFactory.PLAIN", Factory.class.getName());
            }
        });
    }

    @Override
    public String getMechanismName()
    {
        return "PLAIN";
    }

    @Override
    public byte[] evaluateResponse(byte[] response) throws SaslException
    {
        String[] parts = new String(response, StandardCharsets.UTF_8).split("\0", -1);
        if (parts.length != 3 || !parts[1].equals(props.get("user")) || !parts[2].equals(props.get("password")))
            throw new SaslException("Authentication failed for user " + (parts.length > 1 ? parts[1] : ""));
        // The authzid field is ignored and the authorization ID is always the authenticated user,
        // whereas RFC 4616 lets a client ask to act as another identity, which the server then
        // allows or refuses.
        user = parts[1];
        return null;
    }

    @Override
    public boolean isComplete()
    {
        return null != user;
    }

    @Override
    public String getAuthorizationID()
    {
        return user;
    }

    @Override
    public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException
    {
        throw new SaslException("PLAIN negotiates no security layer");
    }

    @Override
    public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException
    {
        throw new SaslException("PLAIN negotiates no security layer");
    }

    @Override
    public Object getNegotiatedProperty(String name)
    {
        return Sasl.QOP.equals(name) ? "auth" : null;
    }

    @Override
    public void dispose()
    {
        user = null;
    }

    /** Created by the security provider by name, hence public. */
    public static final class Factory implements SaslServerFactory
    {
        @Override
        public SaslServer createSaslServer(String mechanism, String protocol, String serverName,
                Map<String, ?> props, CallbackHandler handler)
        {
            return "PLAIN".equals(mechanism) ? new PlainSaslServer(props) : null;
        }

        @Override
        public String[] getMechanismNames(Map<String, ?> props)
        {
            return new String[] { "PLAIN" };
        }
    }
}
