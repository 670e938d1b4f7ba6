/*
 * Base of the drivers' data sources, holding the shared connection settings and turning them into
 * a JNDI Reference and an options string. Subclasses supply getConnection(user, password), the
 * factory class name and their own settings, and can pass those as {name, value} arrays to addAll,
 * appendAll and properties. Logging opens lazily: the first getLogWriter reads the spy attributes
 * unless setLogWriter came first. The writer and its flag are transient, so a deserialised copy
 * opens the log again from its spy attributes.
 */
package com.ibm.fluidquery.jdbcx.base;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * The part of a data source that every driver shares: the spy attributes that select its logging,
 * and the JNDI Reference and name=value string that carry its options. A driver's data source adds
 * its own options through implAddProperties and implGetPropertyNameValuePairs, and its factory reads
 * them back through BaseDataSourceFactory.implLoadProperties.
 */
public abstract class BaseDataSource implements Referenceable, Serializable {

    private static final long serialVersionUID = 1L;

    private String spyAttributes;

    private transient PrintWriter logWriter;

    /**
     * True once logging has been opened or set, so getLogWriter calls initializeLogging at most
     * once per instance.
     */
    private transient boolean loggingInitialized;

    public String getSpyAttributes() {
        return spyAttributes;
    }

    public void setSpyAttributes(String spyAttributes) {
        this.spyAttributes = spyAttributes;
    }

    /**
     * Opens the log that the spy attributes name with log=(file)path; other attributes are kept for
     * the spy itself.
     */
    protected void initializeLogging() {
        if (spyAttributes == null) {
            return;
        }
        // Attributes are split on ';' and the log=(file) prefix matches in any case; when several
        // name a file, the last one opened becomes the writer.
        for (String attribute : spyAttributes.split(";")) {
            String pair = attribute.trim();
            if (pair.toLowerCase().startsWith("log=(file)")) {
                String path = pair.substring("log=(file)".length());
                try {
                    // Appends to an existing file and flushes on every println.
                    logWriter = new PrintWriter(new FileWriter(path, true), true);
                } catch (IOException e) {
                    // The failure surfaces from getLogWriter as an unchecked exception.
                    throw new IllegalStateException("Cannot open the spy log " + path, e);
                }
            }
        }
    }

    public PrintWriter getLogWriter() {
        if (!loggingInitialized) {
            // The flag is set first, so initializeLogging runs once even if it throws.
            loggingInitialized = true;
            initializeLogging();
        }
        return logWriter;
    }

    public void setLogWriter(PrintWriter logWriter) {
        // A writer set here overrides the spy attributes, because the flag stops getLogWriter from
        // opening the file later; passing null turns logging off.
        loggingInitialized = true;
        this.logWriter = logWriter;
    }

    private int loginTimeout;

    private String serverName;

    private String user;

    private String password;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** A connection of the data source's user. */
    public java.sql.Connection getConnection() throws SQLException {
        // Passes the stored user and password, either of which may be null, to the subclass.
        return getConnection(user, password);
    }

    public abstract java.sql.Connection getConnection(String user, String password) throws SQLException;

    // The rest of javax.sql.DataSource, for the drivers' data sources that implement it.

    public int getLoginTimeout() {
        return loginTimeout;
    }

    public void setLoginTimeout(int seconds) {
        // Only stored and returned; this class does not apply it.
        loginTimeout = seconds;
    }

    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself is offered: it is returned cast when it is an instance of iface,
        // otherwise SQLException is thrown.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    // A driver's own settings, as {name, value} pairs; a null value is not set.

    /** Adds the settings that are set to the Reference. */
    protected static void addAll(Reference ref, String[][] settings) {
        for (String[] pair : settings) {
            // Pairs with a null value are skipped, so unset options never appear in the Reference.
            if (pair[1] != null) {
                ref.add(new StringRefAddr(pair[0], pair[1]));
            }
        }
    }

    /** The name=value pairs given, then those of the settings that are set, but a password. */
    protected static String appendAll(String pairs, String[][] settings) {
        StringBuilder text = new StringBuilder(pairs);
        for (String[] pair : settings) {
            // Starting from "" with {user, a}, {password, p}, {port, null} the result is user=a,
            // and ';' is added only once text is non-empty. Only this method leaves out the
            // password; addAll and properties include it.
            if (pair[1] != null && !pair[0].equals("password")) {
                text.append(text.length() == 0 ? "" : ";").append(pair[0]).append('=').append(pair[1]);
            }
        }
        return text.toString();
    }

    /** The settings that are set, as the properties of a connection. */
    protected static java.util.Properties properties(String[][] settings) {
        java.util.Properties properties = new java.util.Properties();
        for (String[] pair : settings) {
            if (pair[1] != null) {
                properties.setProperty(pair[0], pair[1]);
            }
        }
        return properties;
    }

    /** The class name of the ObjectFactory that turns this data source's Reference back into it. */
    protected abstract String getFactoryClassName();

    protected abstract void implAddProperties(Reference ref);

    protected abstract String implGetPropertyNameValuePairs() throws SQLException;

    @Override
    public Reference getReference() {
        // The Reference names the runtime subclass, so its factory can rebuild the same kind; no
        // factory location is given.
        Reference ref = new Reference(getClass().getName(), getFactoryClassName(), null);
        if (spyAttributes != null) {
            // Stored under the same name getPropertyNameValuePairs uses for it.
            ref.add(new StringRefAddr("spyattributes", spyAttributes));
        }
        implAddProperties(ref);
        return ref;
    }

    /** The options as name=value pairs separated by ';', the spy attributes first when set. */
    public String getPropertyNameValuePairs() throws SQLException {
        String pairs = implGetPropertyNameValuePairs();
        if (spyAttributes == null) {
            return pairs;
        }
        // With spy attributes log=(file)x.log and pairs user=a the result is
        // spyattributes=log=(file)x.log;user=a; empty pairs add no trailing ';'.
        return "spyattributes=" + spyAttributes + (pairs.isEmpty() ? "" : ";" + pairs);
    }
}
