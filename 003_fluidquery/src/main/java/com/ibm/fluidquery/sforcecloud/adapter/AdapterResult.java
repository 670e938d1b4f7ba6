/*
 * The close contract shared by everything an adapter returns from a query or procedure call; a
 * caller closes a result once it has read it, whichever reading shape the result has.
 */
package com.ibm.fluidquery.sforcecloud.adapter;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * What an adapter answers a query or a procedure call with: rows read as a QueryResult (advance)
 * or as a RowSource (next), closed once read.
 */
public interface AdapterResult {

    void close() throws SforceException;
}
