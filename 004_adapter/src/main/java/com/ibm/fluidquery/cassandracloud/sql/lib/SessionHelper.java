package com.ibm.fluidquery.cassandracloud.sql.lib;

/**
 * Per-session services of the engine that an adapter session may hold.
 */
public interface SessionHelper {
}
