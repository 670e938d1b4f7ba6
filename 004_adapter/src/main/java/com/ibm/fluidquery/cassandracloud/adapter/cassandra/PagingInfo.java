/*
 * Holds an offset and a limit, both -1 until setRange stores them together. Since both are
 * overwritten at once, -1 can be passed for either to clear it.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

/**
 * The rows of a query the engine asked for: how many to skip and how many to return, each -1 for
 * no bound.
 */
public class PagingInfo {

    private int offset = -1;
    private int limit = -1;

    public void setRange(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }
}
