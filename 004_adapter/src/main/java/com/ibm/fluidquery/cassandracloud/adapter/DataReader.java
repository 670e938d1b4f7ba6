/*
 * Reads the rows of a pushed-down query, with nested readers per child node, values converted by
 * native and SQL type, a null flag and a count of affected rows.
 */
package com.ibm.fluidquery.cassandracloud.adapter;

import com.ibm.fluidquery.cassandracloud.sql.types.SqlType;

/**
 * The rows of a pushed-down query, with one nested reader per child node.
 */
public interface DataReader extends ResultSource {

    int getChildCount();

    DataReader getColumn(int index);

    boolean wasNull();

    long getRowsAffected();

    Object getValue(String nativeType, SqlType sqlType);
}
