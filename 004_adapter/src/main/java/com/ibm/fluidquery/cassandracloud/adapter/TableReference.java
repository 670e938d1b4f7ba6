/*
 * Describes a referenced table for reading: its parent relationship, its child columns as
 * DataReader objects reached by index, and values converted from a native type name to a SqlType.
 */
package com.ibm.fluidquery.cassandracloud.adapter;

import com.ibm.fluidquery.cassandracloud.adapter.metadata.ParentRelationship;
import com.ibm.fluidquery.cassandracloud.sql.types.SqlType;

/**
 * A table reached through a relationship of a query's table.
 */
public interface TableReference {

    ParentRelationship getTable();

    int getChildCount();

    DataReader getColumn(int index);

    Object getValue(String nativeType, SqlType sqlType);
}
