/*
 * Maps metadata objects to the names used in queries: schema names go through the
 * CassandraMetadata schema cache, while table and column names are returned unchanged.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.NameResolver;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.SchemaMetadata;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.TableMetadata;

public class CassandraNameResolver extends NameResolver {

	@Override
	protected String getSchemaName(SchemaMetadata schema) {
		// Returns null, after printing a message, when the schema name was never registered in the
		// cache.
		String result = ((CassandraMetadata) this.metadata).schemaCache.lookup(schema.getName());
		if (result == null)
			System.out.println("Schema name is null for " + schema.getName());
		return result;
	}

	@Override
	protected String getTableName(TableMetadata table) {
		return table.getName();
	}

	@Override
	protected String getColumnName(ColumnMetadata column) {
		return column.getName();
	}

}
