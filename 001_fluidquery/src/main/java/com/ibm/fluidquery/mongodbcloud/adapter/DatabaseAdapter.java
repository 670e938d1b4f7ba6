/*
 * Abstract factory for one backend: subclasses parse connection properties into RefreshProperties,
 * open BaseSession instances over a MetaDatabase, and create the table, row, metadata and builder
 * objects the engine asks for. Schema lookups return null and caching is off unless a subclass
 * overrides them.
 */
package com.ibm.fluidquery.mongodbcloud.adapter;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.MetaDatabase;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.MetadataBuilder;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.NativeMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.TableDescriptor;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.ColumnDefinition;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.ColumnSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.IndexSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.MappedSchema;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.persist.SessionSettings;

public abstract class DatabaseAdapter {

	static String revision = "$Revision: #4 $";

	public DatabaseAdapter() {
	}

	public abstract RefreshProperties createProperties(String spec)
			throws SqlException;

	public abstract BaseSession createSession(SessionContext context,
			RefreshProperties props, MetaDatabase database)
			throws SqlException;

	public boolean isCachingEnabled() {
		return false;
	}

	public abstract ConnectionInfo lookupTable(String adapterTable)
			throws SqlException;

	public abstract NativeMetadata createRows(MetaDatabase db, ConnectionInfo info)
			throws SqlException;

	public abstract TableHandle createSource(TableDescriptor info)
			throws SqlException;

	public abstract MetadataAdapter createMetadata() throws SqlException;

	public abstract MetadataBuilder createCursor();

	/**
	 * Null means no mapped schema entry for the name; the column and index lookups below follow
	 * the same rule.
	 */
	public MappedSchema findSchemaTable(String adapterTypeName, boolean defaults) {
		return null;
	}

	public ColumnSchema findSchemaColumn(String adapterTypeName,
			MappedSchema owner, ColumnDefinition column, boolean defaults) {
		return null;
	}

	public IndexSchema findSchemaIndex(String schema, String name,
			boolean override) throws SqlException {
		return null;
	}

	/**
	 * Seeds session settings with fixed values for script format, strict size, average scale and
	 * null ordering; an overriding adapter can change or add entries.
	 */
	public void applySessionDefaults(SessionSettings settings) {
		settings.put("hsqldb.script_format", 2);
		settings.put("sql.enforce_strict_size", true);
		settings.put("sql.avg_scale", 4);
		settings.put("sql.nulls_order", false);
	}

}
