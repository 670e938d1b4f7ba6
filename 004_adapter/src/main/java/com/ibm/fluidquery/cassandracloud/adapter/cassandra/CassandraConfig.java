/*
 * The adapter configuration for Cassandra: it exposes the driver name, builds error mappers over
 * the configuration's logger, and closes the connection of a session left half-opened.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.AdapterConfig;

import java.util.logging.Logger;

/**
 * The Cassandra adapter's configuration.
 */
public class CassandraConfig extends AdapterConfig {

    public static final String DRIVER_NAME = CassandraConnectionProperties.DRIVER_NAME;

    public CassandraConfig(Logger logger) {
        super(logger);
    }

    /**
     * A new mapper is built on every call.
     */
    public CassandraErrorMapper errorMapper() {
        return new CassandraErrorMapper(getLogger());
    }

    /** Closes the server connection of a session whose open failed, which the session's close() leaves. */
    public static void closeConnection(CassandraSession session) {
        // A session that failed before it connected has a null connection and is left as it is.
        if (session.connection != null) {
            session.connection.close();
        }
    }
}
