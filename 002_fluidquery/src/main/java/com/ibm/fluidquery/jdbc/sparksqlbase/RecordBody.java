/*
 * Mutable holder for a parked row's bytes, paired with RecordHeader's length.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

/** The bytes of a row parked on disk. */
public class RecordBody
{
	public byte[] bytes;
}
