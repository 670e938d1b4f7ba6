/*
 * A row cursor read with next, whose current row exposes column values by index; alongside its
 * rows it hands out child Cursor objects and Batch blocks by index, each bounded by its own count.
 */
package com.ibm.fluidquery.sforcecloud.adapter;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnInfo;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataEntity;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * Rows of one object read with next, with optional child cursors and batches.
 */
public interface RowSource {

    boolean next() throws SforceException;

    Object getValue(int i) throws SforceException;

    int getColumnCount();

    ColumnInfo getColumn(int i);

    MetadataEntity getEntity();

    int getCursorCount();

    Cursor getCursor(int i) throws SforceException;

    int getBatchCount();

    Batch getBatch(int i) throws SforceException;

    boolean hasRowCount() throws SforceException;
}
