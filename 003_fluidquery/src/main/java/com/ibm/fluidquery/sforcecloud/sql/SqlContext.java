/*
 * Holds the SqlFileStore that one session hands to its adapters. The store is fixed at
 * construction and is only ever returned.
 */
package com.ibm.fluidquery.sforcecloud.sql;

import com.ibm.fluidquery.sforcecloud.sql.lib.SqlFileStore;

/**
 * The state an SQL session shares with the adapters it drives: the store of its files, such as the
 * metadata cache.
 */
public class SqlContext {

    private final SqlFileStore fileStore;

    public SqlContext(SqlFileStore fileStore) {
        this.fileStore = fileStore;
    }

    public SqlFileStore getFileStore() {
        return fileStore;
    }
}
