/*
 * A cursor over one object's rows, moved with advance. For the current row, getValue reads columns
 * by index below getColumnCount, and getColumn and getMetadata describe them. getNestedResult
 * gives the child rows of each child object.
 */
package com.ibm.fluidquery.sforcecloud.adapter;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnInfo;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataEntity;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * Rows of one object, each with values for its columns and the nested results of its child
 * objects.
 */
public interface QueryResult {

    /** Moves to the next row; false once there is none. */
    boolean advance() throws SforceException;

    Object getValue(int column) throws SforceException;

    int getColumnCount();

    ColumnInfo getColumn(int i);

    MetadataEntity getMetadata();

    NestedResult getNestedResult(int nest) throws SforceException;

    int getNestedResultCount();
}
