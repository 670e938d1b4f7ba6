/*
 * Holds per-statement state: the connection, the row limit and the count of rows still to read.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

/**
 * What a statement runs in: its connection, its row limit, and the rows still to be read.
 */
public abstract class BaseConnectionContext
{
	public SparkSQLBaseConnection connection;
	public int maxRows;
	public int remaining;
}
