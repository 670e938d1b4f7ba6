/*
 * An abstract factory that an adapter implements. From a data-source value it yields the
 * ConnectionInfo and the AdapterSettings, from which createConnection and createMetadataAdapter
 * build the live objects. createTypeSpec and createTableAdapter supply blank definitions that DDL
 * parsing fills.
 */
package com.ibm.fluidquery.sforcecloud.adapter;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.BaseMetadataAdapter;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataContext;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * The factory of an adapter, loaded by class name: it reads a data source's properties and
 * settings and builds the adapter's connections, metadata adapters and DDL helpers.
 */
public abstract class ConnectionContext {

    /**
     * The AdapterContext is passed with the settings and metadata, so the new connection can reach
     * the statement's call budget and cancel flag.
     */
    public abstract AdapterConnection createConnection(AdapterContext appContext, AdapterSettings sourceSettings,
            MetadataContext metadataContext) throws SforceException;

    public abstract ConnectionInfo getConnectionInfo(String dsValue) throws SforceException;

    public abstract AdapterSettings getSettings(String dsValue) throws SforceException;

    public abstract BaseMetadataAdapter createMetadataAdapter(ConnectionInfo info) throws SforceException;

    /** A column definition to be filled by DDL parsing. */
    public abstract TypeSpec createTypeSpec() throws SforceException;

    /** A table definition to be filled by CREATE TABLE parsing. */
    public abstract AdapterBase2 createTableAdapter(MetadataContext context) throws SforceException;
}
