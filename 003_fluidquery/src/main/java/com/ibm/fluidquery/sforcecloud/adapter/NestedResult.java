package com.ibm.fluidquery.sforcecloud.adapter;

/**
 * The child rows of the current row of a QueryResult.
 */
public interface NestedResult extends QueryResult {
}
