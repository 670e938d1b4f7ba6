/*
 * Keeps the starting list of schemas for a schema map. The one-argument form starts with an empty
 * list and gets its schemas only through refresh, which asks the source again on each call. The
 * two-argument form keeps the caller's list, and refresh leaves that list alone.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.schematool;

import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.util.ArrayList;

/**
 * The schemas of a source as the schema map starts from: either all that the source lists, or the
 * ones it was given (such as the schemas a user may read).
 */
public class SchemaTool {

    private final ColumnDefinition source;

    private final boolean listed;

    private ArrayList<MappedSchema> schemas;

    public SchemaTool(ColumnDefinition source) {
        this.source = source;
        this.listed = true;
        this.schemas = new ArrayList<MappedSchema>();
    }

    public SchemaTool(ColumnDefinition source, ArrayList<MappedSchema> schemas) {
        this.source = source;
        this.listed = false;
        this.schemas = schemas;
    }

    /** Lists the schemas of the source again, unless the tool was given its schemas. */
    public void refresh() throws SqlException {
        if (listed) {
            schemas = source.listSchemas();
        }
    }

    public ArrayList<MappedSchema> getSchemas() {
        // Returns the list itself, not a copy.
        return schemas;
    }
}
