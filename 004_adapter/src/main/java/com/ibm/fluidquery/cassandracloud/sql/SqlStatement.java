package com.ibm.fluidquery.cassandracloud.sql;

/**
 * A statement of the engine, as tables see it when they reject an operation.
 */
public interface SqlStatement {
}
