/*
 * Answers per-column type, size and name facts by column index, so that a result set can describe
 * an adapter's output columns.
 */
package com.ibm.fluidquery.sforcecloud.adapter;

/**
 * The description of the columns of a result, as a result set shows it.
 */
public interface BatchState {

    int getColumnType(int index);

    int getColumnDisplaySize(int index);

    int getColumnPrecision(int index);

    int getColumnScale(int index);

    String getColumnName(int index);
}
