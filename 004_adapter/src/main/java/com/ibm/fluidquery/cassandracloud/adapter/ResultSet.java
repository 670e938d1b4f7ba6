/*
 * Adds column names and by-index values to the row stepping of ResultSource.
 */
package com.ibm.fluidquery.cassandracloud.adapter;

/**
 * A small result of named columns that an adapter builds itself, such as a procedure's status.
 */
public interface ResultSet extends ResultSource {

    String[] getColumnNames();

    Object getValue(int column);
}
