/*
 * Keeps each column's value object beside its display width in two lists that add keeps at the
 * same length.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.util.ArrayList;

/**
 * The values of the current row, by column (1-based): each column holds the value object its
 * reader fills.
 */
public class RowSet
{
	private final ArrayList<Object> columns = new ArrayList<Object>();
	private final ArrayList<Integer> widths = new ArrayList<Integer>();

	public void add( Object column, int width )
	{
		columns.add( column );
		widths.add( width );
	}

	public Object getColumn( int column )
	{
		return columns.get( column - 1 );
	}

	/** The display width of a column (1-based); 0 gives the width of a whole row. */
	public int getColumnWidth( int column )
	{
		if (0 < column)
			return widths.get( column - 1 );
		// Any column below 1 gives the sum: widths 10, 5 and 8 give 23.
		int total = 0;
		for (int w : widths)
			total += w;
		return total;
	}
}
