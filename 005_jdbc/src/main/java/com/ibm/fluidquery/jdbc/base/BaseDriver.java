package com.ibm.fluidquery.jdbc.base;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The java.sql.Driver that every part shares. A URL has the form
 * jdbc:fluidquery:&lt;name&gt;://host[:port][;key=value]...; the host and port become the properties
 * serverName and portNumber, each key=value pair a property of its own, and the properties handed
 * to connect (user, password, ...) are added to them. A part names its URL and opens its impl
 * connection.
 */
public abstract class BaseDriver implements Driver {

    public static final String URL_PREFIX = "jdbc:fluidquery:";

    /** The name after jdbc:fluidquery: in the URLs this driver takes. */
    protected abstract String getSubProtocol();

    /** Opens the part's own connection with the properties parsed from the URL. */
    protected abstract BaseImplConnection openImplConnection(Properties properties) throws SQLException;

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.toLowerCase().startsWith(URL_PREFIX + getSubProtocol().toLowerCase() + "://");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties properties = parseURL(url, info);
        return new BaseConnection(this, url, openImplConnection(properties));
    }

    /** Parses host, port and the key=value pairs of the URL; the properties given to connect override them. */
    protected Properties parseURL(String url, Properties info) throws SQLException {
        Properties properties = new Properties();
        String rest = url.substring(URL_PREFIX.length() + getSubProtocol().length() + 3);
        String[] parts = rest.split(";");
        String address = parts[0];
        int colon = address.lastIndexOf(':');
        if (colon >= 0) {
            String port = address.substring(colon + 1);
            try {
                Integer.parseInt(port);
            } catch (NumberFormatException e) {
                throw new SQLException("Invalid port number in URL: " + port, "08001");
            }
            properties.setProperty("portNumber", port);
            address = address.substring(0, colon);
        }
        if (!address.isEmpty()) {
            properties.setProperty("serverName", address);
        }
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].isEmpty()) {
                continue;
            }
            int eq = parts[i].indexOf('=');
            if (eq <= 0) {
                throw new SQLException("Invalid connection property in URL: " + parts[i], "08001");
            }
            properties.setProperty(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
        }
        if (info != null) {
            for (String key : info.stringPropertyNames()) {
                properties.setProperty(key, info.getProperty(key));
            }
        }
        return properties;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
