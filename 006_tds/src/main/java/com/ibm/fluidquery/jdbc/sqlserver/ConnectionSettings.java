/*
 * Holds the host, port and packet size that ConnectionContext uses; writeRequest rereads
 * packetSize for every request, so a size the server sets applies from the next request on.
 */
package com.ibm.fluidquery.jdbc.sqlserver;

/**
 * Where the connection goes and how large its TDS packets are.
 */
public class ConnectionSettings {

    public String host;

    public int port;

    /** Size of a TDS packet, header included; the server may change it by an ENVCHANGE token */
    public int packetSize = 4096;

    public ConnectionSettings(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
