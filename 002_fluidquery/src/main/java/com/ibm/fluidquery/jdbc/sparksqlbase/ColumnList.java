/*
 * Keeps result columns in insertion order; get takes a 1-based position while count takes a
 * 0-based start.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.util.ArrayList;

/** The columns of a result, numbered from 1. */
public class ColumnList
{
	private final ArrayList<BaseColumnType> columns = new ArrayList<BaseColumnType>();

	public void add( BaseColumnType column )
	{
		columns.add( column );
	}

	/** The number of columns from the given 0-based index on. */
	public int count( int from )
	{
		// With 5 columns, count(2) gives 3.
		return columns.size() - from;
	}

	public BaseColumnType get( int position )
	{
		return columns.get( position - 1 );
	}
}
