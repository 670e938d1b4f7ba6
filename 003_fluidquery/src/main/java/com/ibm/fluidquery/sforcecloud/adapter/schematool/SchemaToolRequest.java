/*
 * Carries the name of the data store a schema tool request is for; the value is fixed at
 * construction.
 */
package com.ibm.fluidquery.sforcecloud.adapter.schematool;

/**
 * A request of the schema tool for a data store, passed along with a schema export.
 */
public class SchemaToolRequest {

    private final String dataStore;

    public SchemaToolRequest(String dataStore) {
        this.dataStore = dataStore;
    }

    public String getDataStore() {
        return dataStore;
    }
}
