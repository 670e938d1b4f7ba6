package com.ibm.fluidquery.sforcecloud.adapter;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * The rows an adapter answers a query with. A cursor comes in one of two shapes: a QueryResult,
 * moved with advance and holding nested results, or a RowSource, moved with next.
 */
public interface Cursor extends AdapterResult {

    /** The number of rows when the source reports it, else 0. */
    long getRowCount() throws SforceException;
}
