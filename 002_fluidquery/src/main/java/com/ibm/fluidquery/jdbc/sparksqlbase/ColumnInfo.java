/*
 * Carries the metadata of one column type, narrowing the int inputs to the boxed Short fields and
 * keeping null for attributes that do not apply.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import com.ibm.fluidquery.jdbc.base.BaseColumnInfo;

/**
 * What is known of a column type: its JDBC type, size, decimal digits and radix (null when they
 * do not apply).
 */
public class ColumnInfo extends BaseColumnInfo
{
	public Short dataType;
	public Integer columnSize;
	public Short decimalDigets;
	public Integer radix;

	public ColumnInfo()
	{
	}

	public ColumnInfo( int dataType, Integer columnSize, Integer decimalDigets, Integer radix )
	{
		this.dataType = (short) dataType;
		this.columnSize = columnSize;
		// Null stays null; otherwise the value is narrowed to a short.
		this.decimalDigets = null == decimalDigets ? null : decimalDigets.shortValue();
		this.radix = radix;
	}

	/** The most characters a value holds. */
	public int getMaxLength()
	{
		// An unknown size, with columnSize null, reads as 0.
		return null == columnSize ? 0 : columnSize;
	}
}
