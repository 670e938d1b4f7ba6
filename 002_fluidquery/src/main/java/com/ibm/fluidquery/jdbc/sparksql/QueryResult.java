/*
 * Carries one number, the count of rows a statement reads or skips in a call.
 */
package com.ibm.fluidquery.jdbc.sparksql;

/** Rows a statement reads or skips in one call. */
public class QueryResult
{
	public int rowCount;
}
