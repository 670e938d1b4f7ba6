/*
 * Holds one column definition while DDL is parsed. The column name and the referenced table are
 * stored here, and a subclass reads the rest from the tokenizer in parseColumnDefinition.
 * Constraint handling then calls requirePrimaryKey, applyUnique or linkReference. fixupLookup
 * settles a reference column that no constraint linked.
 */
package com.ibm.fluidquery.sforcecloud.adapter;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.FilterMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.TableMetadata;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.ibm.fluidquery.sforcecloud.sql.SqlTokenizer;

/**
 * A column definition of DDL, filled by the adapter from the tokens after the column name.
 */
public abstract class TypeSpec {

    private String columnName;

    /**
     * Stays null until setReferenceTable runs, so a column that names no table has none.
     */
    private TableMetadata referenceTable;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /** The table a reference column names in its definition. */
    public TableMetadata getReferenceTable() {
        return referenceTable;
    }

    public void setReferenceTable(TableMetadata referenceTable) {
        this.referenceTable = referenceTable;
    }

    /** Reads the definition of the column from the tokenizer, which stands after its name. */
    public abstract void parseColumnDefinition(AdapterConnection connection, FilterMetadata metadata,
            String columnName, SqlTokenizer parser) throws SforceException;

    public abstract boolean isPrimaryKey();

    public abstract void requirePrimaryKey() throws SforceException;

    /** Makes the column a reference to the given table. */
    public abstract void linkReference(FilterMetadata parentMetadata) throws SforceException;

    public abstract void applyUnique() throws SforceException;

    public abstract FilterMetadata getParentMetadata();

    /** Settles a reference column that no constraint linked to a table. */
    public abstract void fixupLookup(AdapterConnection connection) throws SforceException;
}
