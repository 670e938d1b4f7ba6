/*
 * A rectangular block of values that a RowSource hands out through getBatch, read by row and
 * column index, with rows bounded by getRowCount.
 */
package com.ibm.fluidquery.sforcecloud.adapter;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * A block of rows a RowSource hands over at once: rows of column values.
 */
public interface Batch {

    int getRowCount();

    Object getValue(int row, int column) throws SforceException;
}
