/*
 * QueryResultCursor reads soql for its log at every page it loads.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

/**
 * The SOQL text of the batch a keyed cursor is reading, shared with its pager for logs.
 */
final class QueryHolder
{
    String soql;
}
