/*
 * Describes a requested connection and fixes every part at construction, except the connected flag
 * that callers set. buildConnectionKey joins the URL, protocol and server version into the key
 * under which SessionContext.register shares a connection entry.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.ConnectionSpec;

/**
 * A connection as the driver asks for it: URL, keyspace and, when given, the protocol name
 * (V2, V3 or V4) and server build version to use instead of probing the server.
 */
public class ConnectionInfo implements ConnectionSpec {

    private final String url;
    private final String keyspace;
    private final String protocolName;
    private final String buildVersion;
    private final boolean useSystemKeyspace;
    private boolean connected;

    public ConnectionInfo(String url, String keyspace, String protocolName, String buildVersion,
            boolean useSystemKeyspace) {
        this.url = url;
        this.keyspace = keyspace;
        this.protocolName = protocolName;
        this.buildVersion = buildVersion;
        this.useSystemKeyspace = useSystemKeyspace;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public String getKeyspace() {
        return keyspace;
    }

    public String getProtocolName() {
        return protocolName;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public boolean usesSystemKeyspace() {
        return useSystemKeyspace;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        // This is the only mutable state, and nothing here synchronises it.
        this.connected = connected;
    }

    /** The key of connections to this URL in one protocol and server version. */
    public String buildConnectionKey(String protocol, String version) {
        // Parts are joined with ';', so URL "u", protocol "V4" and version "v" give "u;V4;v". A
        // null part appears as the text "null".
        return url + ';' + protocol + ';' + version;
    }
}
