/*
 * Byte array plus the count of its bytes in use, refilled by row reads.
 */
package com.ibm.fluidquery.jdbc.sparksql;

public class BufferHolder
{
	private static String footprint = "$Revision: #1 $";

	public int length;
	public byte data[];
}
