/*
 * Stands in for a metadata adapter that does nothing. It keeps no state, reports itself as never
 * connected, returns no schema metadata, and accepts initialize, flush, setMetadata, setConnection
 * and close without any effect.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;
import com.ibm.fluidquery.mongodbcloud.adapter.MetadataAdapter;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.SchemaMetadata;
import com.ibm.fluidquery.mongodbcloud.sql.QuerySet;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

public class NoOpMetadataAdapter extends MetadataAdapter {
	private static String revision = "$Revision: #1 $";

	@Override
	public SchemaMetadata getMetadata() {
		// Callers receive null, so they must handle a missing schema.
		return null;
	}

	@Override
	public void close() throws SqlException {
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public void initialize(BaseSession session, SchemaMetadata metaData, String schemaName, QuerySet queries) throws SqlException {
	}

	@Override
	public void flush() throws SqlException {
	}

	@Override
	public void setMetadata(SchemaMetadata metadata) throws SqlException {
	}

	@Override
	public void setConnection(BaseSession session) throws SqlException {
	}
}
