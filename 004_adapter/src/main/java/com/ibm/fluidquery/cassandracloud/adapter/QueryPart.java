package com.ibm.fluidquery.cassandracloud.adapter;

/**
 * A part of a native query that an adapter may supply to the engine.
 */
public class QueryPart {

    public enum QueryPartType {
        SELECT, FROM, WHERE, ORDER_BY
    }

    private final QueryPartType type;
    private final String text;

    public QueryPart(QueryPartType type, String text) {
        this.type = type;
        this.text = text;
    }

    public QueryPartType getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
