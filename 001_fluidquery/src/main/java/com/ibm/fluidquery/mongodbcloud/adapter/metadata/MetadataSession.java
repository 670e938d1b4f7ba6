/*
 * Pairs a TableMetadata model with the BaseSession its metadata queries run on; both are fixed at
 * construction and only handed out again.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;

/** The session the model's metadata queries run on. */
public class MetadataSession {

    private final TableMetadata model;

    private final BaseSession session;

    public MetadataSession(TableMetadata model, BaseSession session) {
        this.model = model;
        this.session = session;
    }

    public TableMetadata getModel() {
        return model;
    }

    public BaseSession getSession() {
        return session;
    }
}
