/*
 * Pairs a table's metadata with a per-catalog cache of column type descriptions.
 */
package com.ibm.fluidquery.mongodbcloud.sql;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnRef;

import java.util.HashMap;

/** The table a query context ranges over, with the engine's column type descriptions. */
public class Catalog {

    public final ColumnRef metadata;

    private final HashMap<Integer, ColumnInfo> columnInfos = new HashMap<Integer, ColumnInfo>();

    public Catalog(ColumnRef metadata) {
        this.metadata = metadata;
    }

    public ColumnInfo getColumnInfo(int typeCode) {
        // Each type code gets one ColumnInfo, built on its first request and then reused, so
        // callers asking for the same code share one object.
        ColumnInfo info = columnInfos.get(typeCode);
        if (info == null) {
            info = new ColumnInfo(typeCode);
            columnInfos.put(typeCode, info);
        }
        return info;
    }
}
