/*
 * Turns a NativeMetadata into a TableMetadata once the setters have supplied the native metadata,
 * catalog, connection info and mapped schemas. The catalog and connection info must be set before
 * build, because the TableMetadata constructor reads the catalog's mapping and naming reads the
 * casing flag and suffix copied here. build makes one TableDescriptor per kept package, fills in
 * its tables and their columns, and registers them. It then makes a second pass over the same
 * packages to create relations. Subclasses narrow the result through the column, table and package
 * exclusion hooks, which exclude nothing here, and reshape names through the naming methods.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;
import com.ibm.fluidquery.mongodbcloud.adapter.ConnectionInfo;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.MappedSchema;
import com.ibm.fluidquery.mongodbcloud.sql.ReservedWords;

import java.util.ArrayList;

/**
 * Converts a NativeMetadata into a TableMetadata
 */

public abstract class MetadataBuilder {
	static String revision = "$Revision: #1 $";
	protected MetaDatabase catalog;
	protected NativeMetadata nativeMetadata;
	protected ConnectionInfo connectionInfo;
	protected ArrayList<MappedSchema> mappedSchemas;
	protected boolean uppercaseIdentifiers;
	protected String identifierSuffix;

	private ArrayList<ColumnRef> tables = new ArrayList<ColumnRef>(256);
	private ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>(
			256);
	private StringBuilder buffer = new StringBuilder(256);

	public MetadataBuilder setNativeMetadata(NativeMetadata metadata) {
		nativeMetadata = metadata;
		return this;
	}

	public MetadataBuilder setCatalog(MetaDatabase catalog) {
		this.catalog = catalog;
		return this;
	}

	public MetadataBuilder setConnectionInfo(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
		uppercaseIdentifiers = connectionInfo.isUppercaseIdentifiers();
		identifierSuffix = connectionInfo.getIdentifierSuffix();
		return this;
	}

	public MetadataBuilder setMappedSchemas(ArrayList<MappedSchema> schemas) {
		mappedSchemas = schemas;
		return this;
	}

	public void configure(BaseSession session) {
	}

	public TableMetadata build() {
		TableMetadata metadata = new TableMetadata(catalog, nativeMetadata,
				connectionInfo);
		ArrayList<TableDescriptor> schemas = new ArrayList<TableDescriptor>();
		int nPackages = nativeMetadata.getPackageCount();
		for (int i = 0; i < nPackages; i++) {
			MetaDataRecord pkg = nativeMetadata.getPackage(i);
			if (!isExcludedPackage(pkg)) {
				String pkgName = packageName(pkg);
				// The package's exposed flag becomes the descriptor's nullable flag, which
				// TableMetadata uses to pick the default schema.
				boolean nullable = isPackageExposed(pkg);
				TableDescriptor descriptor = new TableDescriptor(pkgName,
						metadata, pkg, nullable);
				buildTables(descriptor);
				schemas.add(descriptor);
			}
		}

		// Schemas are registered before the relation pass, so the metadata already holds every
		// descriptor when each Relation is constructed with it.
		metadata.setSchemas(schemas);
		// Build relations
		ArrayList<Relation> relations = new ArrayList<Relation>();
		for (int i = 0; i < nPackages; i++) {
			MetaDataRecord pkg = nativeMetadata.getPackage(i);
			if (!isExcludedPackage(pkg)) {
				int nTables = pkg.getTableCount();
				for (int t = 0; t < nTables; t++) {
					DatabaseSchema srcTableInfo = pkg.getTable(t);
					// An excluded source table drops all of its foreign keys; isExcludedRelation
					// covers the referenced table and each column pair.
					if (!isExcludedTable(srcTableInfo)) {
						for (int r = 0; r < srcTableInfo.getForeignKeyCount(); r++) {
							ForeignKeyDef relinfo = srcTableInfo.getForeignKey(r);
							if (!isExcludedRelation(relinfo)) {
								KeyDef primaryKey = relinfo.getReferencedTable().findKey(relinfo);
								// A foreign key becomes a relation only when the referenced table
								// has a key matching it and either that key or the foreign key is
								// unique. A match that is non-unique on both sides is dropped.
								if (primaryKey != null && (primaryKey.isUnique() || relinfo.isUnique())) {
									// Every Relation built here is given the same shared buffer.
									Relation relation = new Relation(metadata,
											relinfo, primaryKey, buffer);
									relations.add(relation);
								}
							}
						}
					}
				}
			}
		}
		metadata.setRelations(relations);
		return metadata;
	}

	protected void buildTables(TableDescriptor pkg) {
		tables.clear();
		ArrayList<ColumnRef> tableList = new ArrayList<ColumnRef>();
		MetaDataRecord tableInfo = pkg.tableInfo;
		int iTable = 0;
		int nTables = tableInfo.getTableCount();
		while (iTable < nTables) {
			DatabaseSchema table = tableInfo.getTable(iTable);
			if (!isExcludedTable(table)) {
				String name = tableName(table);
				ColumnRef table1 = new ColumnRef(name, pkg, table);
				buildColumns(table1);
				tableList.add(table1);
			}
			iTable++;
		}
		pkg.setColumns(tableList);
	}

	/**
	 * keptIndex counts only kept columns, so indexes stay dense. With five source columns and the
	 * second excluded, the kept columns get 0..3 while their source positions are 0, 2, 3 and 4.
	 */
	protected void buildColumns(ColumnRef table) {
		columns.clear();
		DatabaseSchema tableInfo = table.table;
		int iColumn = 0;
		int keptIndex = 0;
		int nColumns = tableInfo.getColumnCount();
		while (iColumn < nColumns) {
			ColumnDef column = tableInfo.getColumn(iColumn);
			if (!isExcludedColumn(column)) {
				String name = columnName(column);
				ColumnMetadata column1 = new ColumnMetadata(name, table, column, keptIndex);
				columns.add(column1);
				keptIndex = keptIndex + 1;
			}
			iColumn++;
		}
		table.setColumns(columns);
	}

	/**
	 * A relation counts as excluded when its referenced table, or any local or foreign column in
	 * its pairs, is excluded; the source table is checked separately by build.
	 */
	protected boolean isExcludedRelation(ForeignKeyDef relation) {
		if (isExcludedTable(relation.getReferencedTable()))
			return true;
		int n = relation.getColumnPairCount();
		for (int i = 0; i < n; i++) {
			if (isExcludedColumn(relation.getLocalColumn(i)))
				return true;
			if (isExcludedColumn(relation.getForeignColumn(i)))
				return true;
		}
		return false;
	}

	protected boolean isExcludedColumn(ColumnDef column) {
		return false;
	}

	protected boolean isExcludedTable(DatabaseSchema table) {
		return false;
	}

	protected boolean isExcludedPackage(MetaDataRecord pkg) {
		return false;
	}

	protected String relationName(ForeignKeyDef relation) {
		return applyCase(relation.getName());
	}

	protected String keyName(KeyDef key) {
		return applyCase(key.getName());
	}

	protected String columnName(ColumnDef column) {
		return formatName(column.getName());
	}

	protected String tableName(DatabaseSchema table) {
		return formatName(table.getName());
	}

	protected String packageName(MetaDataRecord pkg) {
		return formatName(pkg.getName());
	}

	/**
	 * With uppercaseIdentifiers on, "orders" becomes "ORDERS"; otherwise the name is kept as it
	 * is.
	 */
	protected String applyCase(String name) {
		return uppercaseIdentifiers ? name.toUpperCase() : name;
	}

	protected String applySuffix(String name) {
		return ReservedWords.isReserved(name) ? name.concat(identifierSuffix)
				: name;
	}

	/**
	 * Casing is applied first, so the reserved-word check sees the cased name, and a reserved
	 * result gets identifierSuffix appended. Relation and key names get casing only.
	 */
	protected String formatName(String name) {
		return applySuffix(applyCase(name));
	}

	protected boolean isPackageExposed(MetaDataRecord pkg) {
		return pkg.exposed;
	}
}
