/*
 * The native name and owning object of a column, which ColumnInfo supplies to condition nodes.
 */
package com.ibm.fluidquery.sforcecloud.adapter.metadata;

/**
 * A column that a query condition names: its native name and the object it belongs to.
 */
public interface ColumnSpec {

    String getName();

    MetadataEntity getTable();
}
