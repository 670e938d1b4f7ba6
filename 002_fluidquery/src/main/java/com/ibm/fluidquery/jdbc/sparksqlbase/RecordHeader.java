/*
 * A mutable holder whose single field callers set and read directly.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

/** The header of a row parked on disk: the number of bytes of its body. */
public class RecordHeader
{
	public int length;
}
