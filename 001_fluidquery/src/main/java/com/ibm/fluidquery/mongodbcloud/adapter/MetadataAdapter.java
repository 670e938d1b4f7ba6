/*
 * Declares the abstract operations by which an adapter gets, replaces, flushes and closes a
 * session's schema metadata. It binds that metadata to a BaseSession through initialize, which
 * also takes the schema name and a QuerySet, or through setConnection.
 */
package com.ibm.fluidquery.mongodbcloud.adapter;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.SchemaMetadata;
import com.ibm.fluidquery.mongodbcloud.sql.QuerySet;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

/** An adapter's keeper of the schema metadata the engine caches for a session. */
public abstract class MetadataAdapter {

    public abstract SchemaMetadata getMetadata();

    public abstract void setMetadata(SchemaMetadata metadata) throws SqlException;

    public abstract void initialize(BaseSession session, SchemaMetadata metaData, String schemaName, QuerySet queries)
            throws SqlException;

    public abstract void setConnection(BaseSession session) throws SqlException;

    public abstract boolean isConnected();

    public abstract void flush() throws SqlException;

    public abstract void close() throws SqlException;
}
