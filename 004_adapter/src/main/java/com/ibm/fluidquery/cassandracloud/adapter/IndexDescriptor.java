package com.ibm.fluidquery.cassandracloud.adapter;

/**
 * An index of a table, as the engine asks about it.
 */
public interface IndexDescriptor {
}
