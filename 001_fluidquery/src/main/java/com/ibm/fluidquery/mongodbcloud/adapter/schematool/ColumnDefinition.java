/*
 * Gives every metadata operation a default, so an implementation overrides only what its source
 * does differently. Schema listing, column listing and single-table lookup each come as a pair of
 * names that delegate to each other. getMappedSchemas builds and refreshes a SchemaTool over this
 * source. The file, session and transaction hooks do nothing or report false unless overridden.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.schematool;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.NativeMetadata;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.lib.FileAccess;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A source of native metadata: the schemas, tables and columns a session or connection lists.
 * Methods that go by two names default to each other, so an implementation gives one of each pair.
 */
public interface ColumnDefinition {

    /**
     * If neither method of a pair is overridden, each call goes to the other until the stack
     * overflows. The same holds for listIndexes with listColumns and for getSchemaIndex with
     * getTable.
     */
    default ArrayList<MappedSchema> listSchemas() throws SqlException {
        return listDatabases();
    }

    default ArrayList<MappedSchema> listDatabases() throws SqlException {
        return listSchemas();
    }

    ArrayList<ColumnSchema> listTables(MappedSchema schema) throws SqlException;

    default ArrayList<IndexSchema> listIndexes(ColumnSchema table) throws SqlException {
        return listColumns(table);
    }

    default ArrayList<IndexSchema> listColumns(ColumnSchema table) throws SqlException {
        return listIndexes(table);
    }

    default IndexSchema getSchemaIndex(String schemaName, String tableName) throws SqlException {
        return getTable(schemaName, tableName);
    }

    default IndexSchema getTable(String schemaName, String tableName) throws SqlException {
        return getSchemaIndex(schemaName, tableName);
    }

    /** The schemas the source maps: by default every schema it lists. */
    default ArrayList<MappedSchema> getMappedSchemas() throws SqlException {
        // Each call builds and refreshes a new SchemaTool, so the source is listed again every
        // time.
        return getSchemaTool().getSchemas();
    }

    default SchemaTool getSchemaTool() throws SqlException {
        SchemaTool tool = new SchemaTool(this);
        tool.refresh();
        return tool;
    }

    /** Views listed beside the tables; none by default. */
    default ArrayList<MappedSchema> listViews() throws SqlException {
        return new ArrayList<MappedSchema>();
    }

    /** The catalog above the schemas, or null for a source without one. */
    default CatalogSchema getCatalog() throws SqlException {
        return null;
    }

    /** Prepares the source for the native metadata of a catalog; nothing to prepare by default. */
    default void initialize(NativeMetadata nativeMetadata, String catalog, ArrayList<MappedSchema> mappedSchemas)
            throws SqlException {
    }

    /** Writes the native metadata to "<datasource>.native". */
    default void saveNativeFile(NativeMetadata nativeMetadata, String datasource, ArrayList<MappedSchema> list)
            throws SqlException, IOException {
        // The file name is the data source name plus ".native", so "sales" writes "sales.native".
        // try-with-resources closes the stream even when write fails.
        try (OutputStream out = FileAccess.getInstance().openOutput(datasource + ".native")) {
            nativeMetadata.write(out);
        }
    }

    /** True when the source asks for credentials; by default it does not. */
    default boolean authenticate(boolean force) throws SqlException {
        return false;
    }

    /** True when the mode was changed; a source without transactions changes nothing. */
    default boolean setAutoCommit(boolean autoCommit) throws SqlException {
        return false;
    }
}
