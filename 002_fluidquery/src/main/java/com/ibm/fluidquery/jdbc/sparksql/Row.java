/*
 * Boxes one column's value in a public field that the constructor sets and a reader may overwrite.
 */
package com.ibm.fluidquery.jdbc.sparksql;

/** One column of the current row: the value its reader fills. */
public class Row
{
	public Object value;

	public Row( Object value )
	{
		this.value = value;
	}
}
