/*
 * Base of an adapter's connection properties; it keeps only the raw data-source value, which
 * getDataSource returns unchanged, and each subclass derives its own properties from it.
 */
package com.ibm.fluidquery.sforcecloud.adapter;

/**
 * The connection properties of a data source that decide how its metadata is described and named;
 * each adapter reads its own from the data-source value.
 */
public abstract class ConnectionInfo {

    private final String dataSource;

    protected ConnectionInfo(String dataSource) {
        this.dataSource = dataSource;
    }

    /** The data-source value the properties were read from. */
    public String getDataSource() {
        return dataSource;
    }
}
