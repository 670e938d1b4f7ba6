/*
 * Exposes a single long identifier per connection, with no other members.
 */
package com.ibm.fluidquery.jdbc.cassandrabase;

/**
 * A JDBC connection of the Cassandra driver, as the adapter names it in its logs.
 */
public interface CassandraConnectionInfo {

    long getConnectionId();
}
