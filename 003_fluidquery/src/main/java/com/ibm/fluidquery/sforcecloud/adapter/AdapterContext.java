/*
 * Bundles what an adapter connection reads while a statement runs. Metadata calls are forwarded to
 * the MetadataContext, the session SQL context is fixed at construction, and the call budget is
 * replaced for each statement. setCallBudget also clears the finished flag that finish sets. That
 * flag is volatile, so a finish called on another thread is seen by the thread reading rows.
 */
package com.ibm.fluidquery.sforcecloud.adapter;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataContext;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.SchemaMetadata;
import com.ibm.fluidquery.sforcecloud.sql.SqlContext;

/**
 * What the engine hands an adapter connection: the data source's metadata, the call budget of the
 * running statement, the session's SQL context, and whether the statement has been cancelled.
 */
public class AdapterContext {

    private final MetadataContext metadata;
    private final SqlContext sessionContext;
    private CallBudget callBudget;
    private volatile boolean finished;

    public AdapterContext(MetadataContext metadata, SqlContext sessionContext, CallBudget callBudget) {
        this.metadata = metadata;
        this.sessionContext = sessionContext;
        this.callBudget = callBudget;
    }

    public ConnectionInfo getConnectionProperties() {
        return metadata.getConnectionProperties();
    }

    public SchemaMetadata getSchema() {
        return metadata.getSchema();
    }

    public MetadataContext getMetadataContext() {
        return metadata;
    }

    public SqlContext getSessionContext() {
        return sessionContext;
    }

    public CallBudget getCallBudget() {
        return callBudget;
    }

    /** Starts the budget of a new statement. */
    public void setCallBudget(CallBudget callBudget) {
        this.callBudget = callBudget;
        // Without this reset, a cancel of the previous statement would stop every later
        // statement's cursors at their first row.
        this.finished = false;
    }

    public boolean isFinished() {
        return finished;
    }

    /** Marks the running statement as cancelled; cursors stop at their next row. */
    public void finish() {
        finished = true;
    }
}
