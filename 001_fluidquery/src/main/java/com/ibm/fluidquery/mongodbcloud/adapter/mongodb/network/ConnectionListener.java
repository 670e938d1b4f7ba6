/*
 * Declares what a connection needs from its owner: settings, an error factory, reusable buffers, a
 * logger, a message builder and flags. The network classes shown here reach it through
 * Connection.listener and use getErrors to build their connection errors.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBProperties;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDbErrorFactory;
import com.ibm.fluidquery.mongodbcloud.sql.lib.MessageBuilder;

import java.util.logging.Logger;

/**
 * Owner of a connection: supplies its settings, its error factory, and the shared buffers and
 * logging helpers used while messages are built.
 */
public interface ConnectionListener {

	MongoDBProperties getSettings();

	MongoDbErrorFactory getErrors();

	byte[] getByteBuffer(int size);

	char[] getCharBuffer(int size);

	StringBuilder getStringBuilder();

	Logger getLogHelperLogger();

	MessageBuilder getMessageBuilder();

	int getFlags();
}
