package com.ibm.fluidquery.sforcecloud.adapter;

/**
 * The result of a procedure call: a cursor over its rows.
 */
public interface AdapterResult extends Cursor {
}
