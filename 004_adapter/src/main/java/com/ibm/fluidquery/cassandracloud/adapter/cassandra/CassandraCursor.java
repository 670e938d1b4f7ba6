/*
 * Keeps the ConnectionInfo a Cassandra session was opened with, so it can be read back from the
 * cursor.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

/**
 * The data source cursor of a Cassandra session: the connection it was opened with.
 */
public class CassandraCursor {

    private final ConnectionInfo connectionInfo;

    public CassandraCursor(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }
}
