package com.ibm.fluidquery.jdbc.base;

import com.ibm.fluidquery.jdbc.extensions.DDBulkLoad;

import java.sql.Connection;

/** The bulk-load object of one connection, which DDBulkLoadFactory hands out. */
class BaseBulkLoad implements DDBulkLoad {

    private final BaseConnection connection;

    BaseBulkLoad(BaseConnection connection) {
        this.connection = connection;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }
}
