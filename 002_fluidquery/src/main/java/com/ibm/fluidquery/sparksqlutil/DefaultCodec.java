/*
 * A codec whose converter uses UTF-8 both ways and which reports stream version 1.
 */
package com.ibm.fluidquery.sparksqlutil;

import java.nio.charset.StandardCharsets;

/** The server sends and takes text as UTF-8. */
public class DefaultCodec extends Codec
{
	public DefaultCodec()
	{
		converter = new Converter( StandardCharsets.UTF_8 );
	}

	@Override
	public int getVersion()
	{
		return 1;
	}
}
