/*
 * Pairs a request's packet type with its bytes; empty data still goes out as one header-only
 * packet.
 */
package com.ibm.fluidquery.jdbc.sqlserver;

/**
 * A request message: its TDS packet type and its data, which the connection splits into packets.
 */
public class TdsPacket {

    public final int type;

    public byte[] data = new byte[0];

    public TdsPacket(int type) {
        this.type = type;
    }
}
