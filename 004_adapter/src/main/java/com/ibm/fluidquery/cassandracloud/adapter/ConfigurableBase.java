/*
 * Parses a connection URL into canonical property values and reads them back as strings or ints
 * with defaults. A subclass passes a map from lowercase accepted names to canonical names, filled
 * by addDefaultProperties and addProperty, and must call loadProperties before any getter, since
 * values start empty. Unknown names, pairs without an equals sign and non-numeric int values all
 * fail with SqlException and SQLSTATE HY024.
 */
package com.ibm.fluidquery.cassandracloud.adapter;

import com.ibm.fluidquery.cassandracloud.sql.SqlException;

import java.util.HashMap;
import java.util.Locale;

/**
 * Connection properties read from a URL of the form
 * {@code jdbc:fluidquery:<driver>://host[:port][;name=value]...}. Names are matched ignoring case
 * and must be known to the driver; host and port become servername and portnumber.
 */
public abstract class ConfigurableBase {

    public static final String LOGIN_TIMEOUT_PROPERTY = "logintimeout";

    protected final DriverContext errors;
    /**
     * Maps lowercase accepted names to canonical names; its keys must be lowercase because set
     * lowercases a name before looking it up.
     */
    private final HashMap<String, String> known;
    private final String url;
    private final HashMap<String, String> values = new HashMap<String, String>();

    protected ConfigurableBase(HashMap<String, String> known, String url, DriverContext errors) {
        this.known = known;
        this.url = url;
        this.errors = errors;
    }

    /** The names every driver knows; "user" is another name of userid. */
    protected static void addDefaultProperties(HashMap<String, String> map) {
        map.put(LOGIN_TIMEOUT_PROPERTY, LOGIN_TIMEOUT_PROPERTY);
        map.put("user", "userid");
    }

    protected static void addProperty(HashMap<String, String> map, String name) {
        map.put(name, name);
    }

    /** Parses the URL into the known properties; an unknown name is an error. */
    protected void loadProperties() {
        // Cleared first, so calling again reparses from scratch instead of merging with earlier
        // values.
        values.clear();
        int start = url.indexOf("://");
        // Without :// the whole URL is treated as host and properties.
        String rest = start < 0 ? url : url.substring(start + 3);
        String[] parts = rest.split(";");
        String host = parts[0];
        if (host.length() > 0) {
            int colon = host.lastIndexOf(':');
            // The last colon separates a port only if it lies after any ']', so db:9042 gives port
            // 9042 while a bare [::1] keeps its colons; servername and portnumber must be in the
            // known map or set throws.
            if (colon >= 0 && host.indexOf(']') < colon) {
                set("portnumber", host.substring(colon + 1));
                host = host.substring(0, colon);
            }
            set("servername", host);
        }
        for (int i = 1; i < parts.length; i++) {
            // Empty segments, such as after a trailing ';', are skipped.
            if (parts[i].trim().length() == 0) {
                continue;
            }
            int eq = parts[i].indexOf('=');
            if (eq < 0) {
                throw new SqlException(null, "Invalid connection property: " + parts[i], "HY024", 0);
            }
            set(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
        }
    }

    private void set(String name, String value) {
        // Aliases resolve here: user is stored under userid.
        String canonical = known.get(name.toLowerCase(Locale.ROOT));
        if (canonical == null) {
            throw new SqlException(null, "Unknown connection property: " + name, "HY024", 0);
        }
        values.put(canonical, value);
    }

    protected String getStringProperty(String name, String defaultValue) {
        String value = values.get(name);
        return value == null ? defaultValue : value;
    }

    protected int getIntProperty(String name, int defaultValue) {
        String value = values.get(name);
        // An empty value counts as unset and gives the default, unlike getStringProperty, which
        // returns the empty string.
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new SqlException(e, "Invalid value for " + name + ": " + value, "HY024", 0);
        }
    }

    public String getConnectionString() {
        return url;
    }

    /**
     * Returns false here, so nothing is masked unless a subclass overrides it.
     */
    protected boolean isSecretProperty(String property) {
        return false;
    }

    /** The properties set, with secret ones masked. */
    public String toLogString() {
        StringBuilder sb = new StringBuilder();
        // Names are sorted so the log string has the same order whatever the map order.
        for (String name : new java.util.TreeSet<String>(values.keySet())) {
            sb.append(name).append('=').append(isSecretProperty(name) ? "****" : values.get(name)).append(';');
        }
        return sb.toString();
    }
}
