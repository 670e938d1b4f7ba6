/*
 * Wraps the FromNode at the root of a SELECT's FROM clause. The node is set once and is only ever
 * returned.
 */
package com.ibm.fluidquery.sforcecloud.sql;

import com.ibm.fluidquery.sforcecloud.adapter.query.FromNode;

/**
 * A SELECT statement as the engine plans it: the table it reads, with the tables joined to it.
 */
public class SqlQuery {

    private final FromNode from;

    public SqlQuery(FromNode from) {
        this.from = from;
    }

    public FromNode getFrom() {
        return from;
    }
}
