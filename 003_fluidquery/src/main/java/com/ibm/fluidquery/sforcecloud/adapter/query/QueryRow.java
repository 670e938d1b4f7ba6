/*
 * Read-only view of a query's output shape, indexed from zero: the base table's columns come
 * first, then each joined FromNode.
 */
package com.ibm.fluidquery.sforcecloud.adapter.query;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.TableMetadata;

/**
 * The shape of the rows a query reads: the columns of its table, then the joined parent tables.
 */
public interface QueryRow {

    TableMetadata getFrom();

    int getColumnCount();

    ColumnMetadata getColumn(int i);

    int getFromCount();

    FromNode getFromNode(int i);
}
