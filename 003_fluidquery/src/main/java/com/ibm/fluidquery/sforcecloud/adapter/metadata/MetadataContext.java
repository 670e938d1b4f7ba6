/*
 * Gathers, for one data source, the connection properties and metadata adapter given at
 * construction, together with two objects attached later: the SQL schema and the adapter
 * connection. Both attached objects start as null. Callers must set them before reading them, and
 * nothing here checks that.
 */
package com.ibm.fluidquery.sforcecloud.adapter.metadata;

import com.ibm.fluidquery.sforcecloud.adapter.AdapterConnection;
import com.ibm.fluidquery.sforcecloud.adapter.ConnectionInfo;

/**
 * The metadata of one data source as a connection sees it: its connection properties, its metadata
 * adapter, the SQL schema built over it, and the adapter connection that uses them.
 */
public class MetadataContext {

    private final ConnectionInfo connectionProperties;
    private final BaseMetadataAdapter metadataAdapter;
    /**
     * Null until setSchema is called; the constructor does not build it.
     */
    private SchemaMetadata schema;
    /**
     * Null until setAdapter is called.
     */
    private AdapterConnection adapter;

    public MetadataContext(ConnectionInfo connectionProperties, BaseMetadataAdapter metadataAdapter) {
        this.connectionProperties = connectionProperties;
        this.metadataAdapter = metadataAdapter;
    }

    public ConnectionInfo getConnectionProperties() {
        return connectionProperties;
    }

    public BaseMetadataAdapter getMetadataAdapter() {
        return metadataAdapter;
    }

    public SchemaMetadata getSchema() {
        return schema;
    }

    /** Sets the schema built over the metadata adapter once its cache is loaded. */
    public void setSchema(SchemaMetadata schema) {
        this.schema = schema;
    }

    public AdapterConnection getAdapter() {
        return adapter;
    }

    /**
     * Replaces any adapter connection set earlier; nothing here closes the old one.
     */
    public void setAdapter(AdapterConnection adapter) {
        this.adapter = adapter;
    }
}
