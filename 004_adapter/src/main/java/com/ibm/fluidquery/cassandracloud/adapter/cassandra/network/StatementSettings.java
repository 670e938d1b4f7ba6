/*
 * Lets CassandraMessage and its callers take their configuration and shared scratch buffers from
 * the owning session instead of holding their own.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.network;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraConnectionProperties;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraErrorMapper;
import com.ibm.fluidquery.cassandracloud.sql.lib.LogBuilder;

import java.util.logging.Logger;

/**
 * What a connection to the server takes from the session that opens it: the connection
 * properties, the error mapper, the logger and reusable buffers.
 */
public interface StatementSettings {

    /**
     * Supplies the server name, port and linger that CassandraMessage connects with.
     */
    CassandraConnectionProperties getSessionOptions();

    CassandraErrorMapper getErrorMapper();

    Logger getLogger();

    LogBuilder getLogBuilder();

    StringBuilder getStringBuffer();

    char[] getCharBuffer(int length);

    byte[] getByteBuffer(int length);

    int getFlags();
}
