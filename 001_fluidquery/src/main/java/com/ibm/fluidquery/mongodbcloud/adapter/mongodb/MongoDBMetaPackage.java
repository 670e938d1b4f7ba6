/*
 * Holds the tables of one schema package and reconciles them with a schema tool definition.
 * loadTables builds one table object per declared table. applyConfigRules then runs a fixed
 * sequence: add missing columns, link parents, build user tables from full declarations, renumber
 * tables with partial declarations, and finally add key relationships from each column's table
 * reference. Each step depends on the tables and columns the earlier steps produced.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.DatabaseSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.MetaDataRecord;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.NativeMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.ColumnSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.MappedSchema;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MongoDBMetaPackage extends MetaDataRecord {
	private MappedSchema packageDef;

	protected MongoDBMetaPackage(final NativeMetadata parent) {
		super(parent);
		// Packages built here are marked not modifiable.
		this.modifiable = false;
	}

	@Override
	protected DatabaseSchema createObject() {
		return new MongoDBMetaObject(this);
	}

	/**
	 * Tables are created in declaration order and replace the whole object list.
	 */
	final void loadTables(final MappedSchema pdef) {
		this.name = pdef.getObjectName();
		ArrayList<ColumnSchema> tables = pdef.getTables();
		int ntabs = tables.size();
		ArrayList<DatabaseSchema> objects = new ArrayList<DatabaseSchema>(ntabs);
		for (int it = 0; it < ntabs; it++) {
			ColumnSchema stab = tables.get(it);
			MongoDBMetaObject mobj = new MongoDBMetaObject(this);
			mobj.applyDefinition(stab);
			objects.add(mobj);
		}
		this.setObjects(objects);
	}

	/**
	 * Falls back to the package name when there is no definition or it has no mapped name.
	 */
	public String getPackageName() {
		if (null != packageDef) {
			if (packageDef.getMappedName() != null) {
				return packageDef.getMappedName();
			}
		}
		return this.name;
	}

	/**
	 * With no definition the package counts as configured; otherwise the definition's active flag
	 * decides.
	 */
	public boolean isConfigured() {
		boolean result = true;
		if (packageDef != null) {
			result = (packageDef.isActive());
		}
		return result;
	}

	final void applyConfigRules(final MappedSchema pdef, final Logger logger) {

		boolean finest = logger.isLoggable(Level.FINEST);

		// The definition is stored even when inactive, so getPackageName and isConfigured still
		// reflect it.
		this.packageDef = pdef;

		String pname = pdef.getObjectName();
		boolean active = pdef.isActive();

		if (active) {

			int ikid;

			if (finest) {
				logger.logp(Level.FINEST, logger.getName(), "MongoDBMetaPackage.applyConfigRules",
						"SCHEMADEF: Ensuring schema definition / native list consistency");
			}

			ArrayList<ColumnSchema> tables = pdef.getTables();
			if (null != tables) {
				for (ColumnSchema stab : tables) {
					MongoDBMetaObject table = (MongoDBMetaObject) this.findObject(stab.getObjectName());
					if (null == table) {
						if (finest) {
							logger.logp(Level.FINEST, logger.getName(), "MongoDBMetaPackage.applyConfigRules",
									"SCHEMADEF: Reference to non-existent native table found.  Skipping: "
											+ pdef.getObjectName() + "." + stab.getObjectName());
						}
						continue;
					}
					table.addNewColumns(stab, logger);
				}
			}

			// This runs after addNewColumns so that columns just appended also get their parent
			// links before user tables copy the chains.
			ikid = this.getObjectCount();
			for (int ikidx = 0; ikidx < ikid; ikidx++) {
				MongoDBMetaObject table = (MongoDBMetaObject) this.getObject(ikidx);
				table.initColumns();
			}

			ArrayList<DatabaseSchema> newTables = new ArrayList<DatabaseSchema>();

			if (finest) {
				logger.logp(Level.FINEST, logger.getName(), "MongoDBMetaPackage.applyConfigRules",
						"SCHEMADEF: Creating user-defined tables");
			}

			if (null != tables) {

				/*
				 * a.  Process fully declared columns
				 */
				for (ColumnSchema stab : tables) {
					// Full declarations run first and read the native tables before any partial
					// declaration renumbers them. Inactive or unmatched full declarations produce
					// no table.
					if (!stab.isPartial()) {
						MongoDBMetaObject otab = (MongoDBMetaObject) this.findObject(stab.getObjectName());
						if (null != otab) {
							if (stab.isActive()) {
								MongoDBMetaObject userTable = (MongoDBMetaObject) this.createObject();
								userTable.initializeUserTable(otab, stab, logger);
								newTables.add(userTable); // collect user defined tables
							}
						}
					}
				}
				/*
				 * b.  Process partially declared columns
				 */
				if (finest) {
					logger.logp(Level.FINEST, logger.getName(), "MongoDBMetaPackage.applyConfigRules",
							"SCHEMADEF: Remapping remaining tables");
				}
				// Partial declarations change the native tables in place rather than creating new
				// ones.
				for (ColumnSchema stab : tables) {
					if (stab.isPartial()) {
						MongoDBMetaObject otab = (MongoDBMetaObject) this.findObject(stab.getObjectName());
						if (null != otab) {
							otab.updateColumns(stab);
						} else {
							if (finest) {
								logger.logp(Level.FINEST, logger.getName(), "MongoDBMetaPackage.applyConfigRules",
										"SCHEMADEF: Reference to non-existent native table found.  Skipping: "
												+ pdef.getObjectName() + "." + stab.getObjectName());
							}
						}
					}
				}
			}

			// When any user table was built, the user tables replace the whole list and the native
			// tables, including those just renumbered, drop out. With none built, the native list
			// stays.
			if (!newTables.isEmpty()) {
				this.setObjects(newTables);
			}

			/*
			 * Identify foreign keys
			 */

			ikid = this.getObjectCount();
			// This runs on the list as it stands after replacement, so target tables are looked up
			// by name among the current tables. A missing target still gets the forward key but no
			// join.
			for (int ikidx = 0; ikidx < ikid; ikidx++) {
				MongoDBMetaObject otab = (MongoDBMetaObject) this.getObject(ikidx);
				for (int ifld = 0, n = otab.getFieldCount(); ifld < n; ifld++) {
					MongoColumn pcol = (MongoColumn) otab.getField(ifld);
					String ftable = pcol.getTableName();
					if (null != ftable) {
						String fcol = pcol.getSchemaName();
						if (null != fcol) {
							otab.addRelationship(pcol, ftable, fcol);
							MongoDBMetaObject ftab = (MongoDBMetaObject) this.findObject(ftable);
							if (null != ftab) {
								MongoColumn tcol = (MongoColumn) ftab.findField(fcol);
								ftab.addJoinRelationship(tcol, otab.getName(), pcol.getName());
							}
						}
					}
				}
			}

		}
	}

}
