/*
 * A mutable holder whose state field callers change in place.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

/** Where a statement's result stands: 0 none, 2 a result set is pending. */
public class ResultState
{
	public int state;
}
