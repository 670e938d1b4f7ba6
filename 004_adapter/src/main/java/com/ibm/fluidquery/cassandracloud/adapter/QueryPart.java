/*
 * Names, through QueryPartType, the clause of a native query that a part belongs to.
 */
package com.ibm.fluidquery.cassandracloud.adapter;

/**
 * A part of a native query that an adapter may supply to the engine.
 */
public class QueryPart {

    public enum QueryPartType {
        SELECT, FROM, WHERE, ORDER_BY
    }
}
