/*
 * Abstract receiver of decoded response parts: option pairs with a column count, a row count, each
 * cell's raw bytes keyed by query name, column id and row, and a completion signal. The
 * constructor keeps the message's connection for subclasses.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraMessage;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.Connection;

import java.util.HashMap;

public abstract class PacketHandler {

	public PacketHandler(CassandraMessage message) {
		connection = message.getConnection();
	}

	public abstract void onOptions(HashMap<String, String> options, int columnCount);

	public abstract void onCount(int rowCount);

	public abstract void onValue(String queryName, short id, int row, byte[] data, int columnCount);

	public abstract void onComplete();

	protected Connection connection;
}
