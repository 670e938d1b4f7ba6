/*
 * Pairs a converter, which a subclass sets when constructed, with the stream version the subclass
 * reports.
 */
package com.ibm.fluidquery.sparksqlutil;

/**
 * The character codec of a connection: its converter and the version of the data stream it reads.
 */
public abstract class Codec
{
	public Converter converter;

	public Converter getConverter()
	{
		return converter;
	}

	public abstract int getVersion();
}
