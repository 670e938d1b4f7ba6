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

    public CassandraErrorMapper errorMapper() {
        return new CassandraErrorMapper(getLogger());
    }
}
