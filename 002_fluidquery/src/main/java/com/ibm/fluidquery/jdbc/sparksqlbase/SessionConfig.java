/*
 * A mutable holder for one session setting, read and written directly.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

/** Session settings: readTimeout is the socket timeout, in ms, that marks a call timeout. */
public class SessionConfig
{
	public int readTimeout;
}
