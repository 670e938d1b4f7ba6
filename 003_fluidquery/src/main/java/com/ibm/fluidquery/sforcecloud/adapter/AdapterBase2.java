/*
 * Holds what a CREATE TABLE statement defines: the table name and an ordered list of column type
 * specs, which a subclass's parseColumns fills through addColumn. The one name serves as base
 * name, metadata name and object name alike, and the metadata adapter is whatever getSchema
 * returns, so the same object can stand as FilterMetadata for the table being created.
 */
package com.ibm.fluidquery.sforcecloud.adapter;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.BaseMetadataAdapter;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.FilterMetadata;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.ibm.fluidquery.sforcecloud.sql.SqlTokenizer;

import java.util.ArrayList;

/**
 * A table being defined by CREATE TABLE: its name and the column definitions the adapter parses.
 */
public abstract class AdapterBase2 implements FilterMetadata {

    private String baseName;

    /**
     * Column order is the order of addColumn calls; getColumn throws for an index outside 0 to
     * getColumnCount()-1.
     */
    private final ArrayList<TypeSpec> columns = new ArrayList<TypeSpec>();

    /** Sets the table name as the statement gives it. */
    public void setObjectName(String objectName) {
        this.baseName = objectName;
    }

    /** The table name as the statement gives it. */
    public String getBaseName() {
        return baseName;
    }

    @Override
    public String getName() {
        return baseName;
    }

    @Override
    public String getObjectName() {
        return baseName;
    }

    @Override
    public BaseMetadataAdapter getAdapterMetadata() {
        return getSchema();
    }

    public void addColumn(TypeSpec column) {
        columns.add(column);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public TypeSpec getColumn(int i) {
        return columns.get(i);
    }

    /** Reads the parenthesized column list; the reader stands before its "(". */
    public abstract void parseColumns(AdapterConnection connection, SqlTokenizer reader) throws SforceException;

    /** The metadata adapter of the data source the table is created in. */
    public abstract BaseMetadataAdapter getSchema();
}
