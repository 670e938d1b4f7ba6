/*
 * Declares the one accessor that connection settings give for the server port number.
 */
package com.ibm.fluidquery.jdbc.mongodbbase;

/**
 * Connection settings that name the server port.
 */
public interface ConnectionSettings {
	int getPortNumber();
}
