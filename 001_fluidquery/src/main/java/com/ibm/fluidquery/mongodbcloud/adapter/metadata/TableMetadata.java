/*
 * Holds the mapped view of a source: the schema descriptors and relations that
 * MetadataBuilder.build installs through setSchemas and setRelations. Lookups work by position,
 * name, package and table definition. Relation searches scan the array and compare tables by
 * identity. The map name, type and option strings come from the catalog's map definition, captured
 * at construction.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;
import com.ibm.fluidquery.mongodbcloud.adapter.ConnectionInfo;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Descriptor for a set of tables
 */

public class TableMetadata extends MetaDatabaseBase {
	static String revision="$Revision: #1 $";
	
	final static int initialIndex=1;
	final NativeMetadata nativeMetadata;
	final ConnectionInfo connectionInfo;
	final MetaDatabase catalog;
	TableDescriptor[] schemas;
	HashMap<String, TableDescriptor> schemasByName;
	private HashMap<MetaDataRecord,TableDescriptor> schemasByPackage;
	private Relation[] relations;
	private HashMap<String,Relation> relationsByName;
	private MapDefinition mapDefinition;
	
	private MetadataSession session;
	
	/**
	 * The catalog's mapping must be non-null, since the name is read from it here.
	 */
	TableMetadata(MetaDatabase catalog,NativeMetadata nativeMetadata,ConnectionInfo connectionInfo) {
		this.catalog=catalog;
		this.mapDefinition=catalog.mapping;
		this.name=mapDefinition.name;
		this.nativeMetadata=nativeMetadata;
		this.connectionInfo=connectionInfo;
	}
	
	public MetaDatabase getCatalog() {
		return catalog;
	}

	public NativeMetadata getNativeMetadata() {
		return nativeMetadata;
	}

	public int getSchemaCount() {
		return schemas.length;
	}
	
	public TableDescriptor getSchema(int i) {
		return schemas[i];
	}
	
	public TableDescriptor findSchema(String name) {
		return schemasByName.get(name);
	}

	public TableDescriptor findSchemaByPackage(MetaDataRecord pkg) {
		return schemasByPackage.get(pkg);
	}

	/**
	 * Returns the first descriptor whose nullable flag is true, or null if there is none; the
	 * builder sets that flag from the package's exposed flag.
	 */
	public TableDescriptor findDefaultSchema() {
		for(int i=0;i<schemas.length;i++) {
			TableDescriptor schema=schemas[i];
			if(schema.nullable) return schema;
		}
		return null;
	}
	
	/**
	 * Asks each schema in order for a table built from this definition and returns the first hit.
	 */
	public ColumnRef findTableByDef(DatabaseSchema def) {
		for(int i=0;i<schemas.length;i++) {
			ColumnRef column=schemas[i].getColumnByKey(def);
			if(column!=null) return column;
		}
		return null;
	}

	public ColumnRef findTable(String schemaName,String tableName) {
		TableDescriptor descriptor=findSchema(schemaName);
		if(descriptor!=null) {
			return descriptor.getColumnByName(tableName);
		}
		return null;
	}

	/**
	 * The arrays and maps are rebuilt on each call. The schema and relation queries need these
	 * setters to have run first, since the fields start out null.
	 */
	public void setSchemas(ArrayList<TableDescriptor> items) {
		this.schemasByName=new HashMap<String,TableDescriptor>();
		this.schemasByPackage=new HashMap<MetaDataRecord,TableDescriptor>();
		this.schemas=new TableDescriptor[items.size()];
		items.toArray(schemas);
		for(int i=0;i<schemas.length;i++) {
			TableDescriptor td=schemas[i];
			schemasByName.put(td.getName(),td);
			schemasByPackage.put(td.tableInfo,td);
		}
	}

	public void setRelations(ArrayList<Relation> items) {
		int length=items.size();
		relations=new Relation[length];
		items.toArray(relations);
		// Relations that share a name keep both array slots, but lookup by name returns the later
		// one.
		relationsByName=new HashMap<String,Relation>(length+30);
		for(int i=0;i<relations.length;i++) {
			Relation relation=relations[i];
			relationsByName.put(relation.getName(),relation);
		}
	}

	public Relation getRelation(int i) {
		return relations[i];
	}

	public int getRelationCount() {
		return relations.length;
	}
	
	public Relation findRelation(String name) {
		return relationsByName.get(name);
	}

	public ArrayList<Relation> findRelationsBetween(ColumnRef localTable,ColumnRef foreignTable) {
		ArrayList<Relation> list=null;
		for(int i=0;i<relations.length;i++) {
			Relation relation=relations[i];
			ColumnRef from=relation.getFromColumn();
			ColumnRef to=relation.getToColumn();
			// Direction does not matter here. The result is null, not an empty list, when no
			// relation links the two tables.
			if((from==localTable && to==foreignTable) || (to==localTable && from==foreignTable)) {
				if(list==null) list=new ArrayList<Relation>();
				list.add(relation);
			}
		}
		return list;
	}
	
	public ArrayList<Relation> findRelationsByColumns(ColumnRef localTable,ColumnMetadata localColumn,ColumnRef foreignTable,ColumnMetadata foreignColumn) {
		ArrayList<Relation> list=null;
		for(int i=0;i<relations.length;i++) {
			Relation relation=relations[i];
			ColumnRef from=relation.getFromColumn();
			ColumnRef to=relation.getToColumn();
			if(from==localTable && to==foreignTable) {
				if(-1!=relation.matchColumns(localColumn,foreignColumn)) {
					if(list==null) list=new ArrayList<Relation>();
					list.add(relation);
				}
			}
			else if(to==localTable && from==foreignTable) {
				// For a reversed relation the columns are swapped, so matchColumns always gets the
				// from-side column first and the to-side column second.
				if(-1!=relation.matchColumns(foreignColumn,localColumn)) {
					if(list==null) list=new ArrayList<Relation>();
					list.add(relation);
				}
			}
		}
		return list;
	}

	public Relation findRelationByColumn(ColumnMetadata fromColumn) {
		// The target table is the column's own owner, so only relations that run from this column
		// back into its owning table match.
		ColumnRef toTable=fromColumn.getOwner();
		for(int i=0;i<relations.length;i++) {
			Relation relation=relations[i];
			if(relation.getFromMetadata()==fromColumn && relation.getToColumn()==toTable) return relation;
		}
		return null;
	}
	
	public String getSessionOptions() {
		return this.mapDefinition.getSessionOptions();
	}
	
	public String getConfigOptions() {
		return this.mapDefinition.getConfigOptions();
	}

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public String getType() {
		return this.mapDefinition.getType();
	}

	/**
	 * The first call builds the session with the given BaseSession and caches it; later calls
	 * return the cached session and ignore their argument.
	 */
	public MetadataSession getSession(BaseSession base) throws SqlException {
		if(session==null) {
			MetadataSession meta=new MetadataSession(this,base);
			session=meta;
			return meta;
		}
		return session;
	}

	
}
