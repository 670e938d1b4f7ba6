/*
 * Builds and reshapes the column metadata of one collection's table from schema tool definitions.
 * applyDefinition flattens a document tree into columns. addNewColumns appends declared columns
 * the table lacks, and initColumns then links each column to its parent. initializeUserTable
 * builds a separate table from a native source table, adding hidden parent columns and an _id link
 * when needed, while updateColumns renumbers columns in declared order. The state field and the
 * two relationship methods record how each table was derived and how the tables join.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnDef;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.DatabaseSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ForeignKeyDef;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.KeyDef;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.MetadataNode;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.schemainfo.DocumentTable;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.WireTypes;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.ColumnSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.IndexSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MongoDBMetaObject extends DatabaseSchema {

	@SuppressWarnings("unused")
	private static String revision = "$Revision: #3 $";

	/**
	 * state starts at STATE_NONE through the int default. setCreated is only called while no state
	 * is set, but setRemapped overwrites any state.
	 */
	private static final int STATE_NONE = 0;

	private static final int STATE_CREATED = 1;

	private static final int STATE_REMAPPED = 2;

	/**
	 * schemaDef is set by initializeUserTable and updateColumns, and read by getSchemaName and
	 * hasKeyColumn.
	 */
	private ColumnSchema schemaDef;
	
	private boolean userDefined;

	private String userTableName;

	private int state;

	public MongoDBMetaObject(final MongoDBMetaPackage pkg) {
		super(pkg);
	}

	/**
	 * An unknown native name becomes a STRING column.
	 */
	@Override
	protected ColumnDef newField(final String nativeName, final int index) {
		MongoDBColumnType mtype = MongoDBColumnType.fromNativeName(nativeName);
		return new MongoColumn(this, mtype, index);
	}

	@Override
	protected void readXml(final XMLStreamReader cursor) throws XMLStreamException {
		super.readXml(cursor);
	}

	@Override
	protected void writeXml(final XMLStreamWriter writer) throws XMLStreamException {

	}

	/**
	 * This must run after the field list is final, because each column resolves its parent from
	 * the fields present at that time.
	 */
	final void initColumns() {
		int n = getFieldCount();
		for (int i = 0; i < n; i++) {
			MongoColumn field = (MongoColumn) getField(i);
			field.loadParent();
		}
	}

	/**
	 * A single writable flag drives both insertable and updatable. Top-level schema columns are
	 * flattened depth-first into one field list, and a null column list leaves the table with no
	 * fields.
	 */
	final void applyDefinition(ColumnSchema stab) {
		this.name = stab.getObjectName();
		this.queryable = stab.queryable;
		this.insertable = stab.writable;
		this.updatable = stab.writable;
		this.deletable = stab.deletable;
		ArrayList<ColumnDef> columns;
		ArrayList<IndexSchema> stabColumns = stab.getColumns();
		if (stabColumns != null) {
			int n = stabColumns.size();
			columns = new ArrayList<ColumnDef>(n);
			int iMax = 0;
			for (int i = 0; i < n; i++) {
				DocumentTable scol = (DocumentTable) stabColumns.get(i);
				iMax = addColumnTree(columns, scol, iMax);
			}
		} else {
			columns = new ArrayList<ColumnDef>();
		}
		this.setFields(columns);
	}

	private final int addColumnTree(final ArrayList<ColumnDef> result, final DocumentTable todo, final int iInit) {
		int iMax = iInit;
		// Only the low byte of the type code selects the wire type name, which then maps to a
		// column type by name.
		byte x8 = (byte) (todo.getTypeCode() & 0xff);
		String xtype = WireTypes.getTypeName(x8);
		MongoDBColumnType mtype = MongoDBColumnType.fromNativeName(xtype);
		// Each node is appended before its children, so its index is the list size at that moment.
		// A root with two children gets index 0 and the children get 1 and 2. The children thread
		// their own counter k from 0, and that counter does not change the iMax returned for the
		// parent.
		MongoColumn col = new MongoColumn(this, mtype, result.size());
		iMax = col.loadColumn(todo, iMax);
		result.add(col);
		if (todo.hasChildren()) {
			int k = 0;
			ArrayList<DocumentTable> kids = todo.getChildren();
			for (int i = 0; i < kids.size(); i++) {
				DocumentTable kid = kids.get(i);
				k = addColumnTree(result, kid, k);
			}
		}
		return iMax;
	}

	final void addNewColumns(final ColumnSchema stab, final Logger logger) {
		boolean finest = logger.isLoggable(Level.FINEST);
		ArrayList<IndexSchema> scolumns = stab.getColumns();
		if (null != scolumns) {
			ArrayList<MongoColumn> newcolumns = new ArrayList<MongoColumn>();
			// New columns are numbered on from the current field count: with 5 fields, two new
			// columns get 5 and 6.
			int nativeIdx = this.getFieldCount();
			for (IndexSchema svar : scolumns) {
				DocumentTable scol = (DocumentTable) svar;
				// Computed columns and names that already exist are skipped, so running this twice
				// adds nothing the second time.
				if (scol.isComputed() ) {
					// nothing to add
				} else {
					MongoColumn existing = (MongoColumn) this.findField(svar.getObjectName());
					if (null == existing) {
						MongoDBColumnType nativeType = MongoDBColumnType.fromSqlType(scol.getSqlType());
						MongoColumn pcol = new MongoColumn(this, nativeType, nativeIdx++);
						pcol.applySchemaInfo(scol);
						newcolumns.add(pcol);
					}
				}
			}
			if (0 < newcolumns.size()) {
				// Existing fields keep their order and new ones follow, because setFields replaces
				// the whole list.
				ArrayList<ColumnDef> particles = new ArrayList<ColumnDef>(this.getFieldCount() + newcolumns.size());
				for (int i = 0; i < this.getFieldCount(); i++) { // migrate fields
					particles.add(this.getField(i));
				}
				for (int i = 0; i < newcolumns.size(); i++) {
					particles.add(newcolumns.get(i));
				}
				this.setFields(particles); // save all fields
				// Parents are resolved only after setFields, so a new column can find a parent
				// added in the same batch. An unresolved parent is logged and left null.
				for (ColumnDef cdef : newcolumns) {
					MongoColumn pcol = (MongoColumn) cdef;
					if (null != pcol.parentField) {
						if (null == pcol.getParentColumn()) {
							MongoColumn pdef = (MongoColumn) this.findField(pcol.parentField);
							if (null != pdef) {
								pcol.setParentColumn(pdef);
							} else {
								if (finest) {
									logger.logp(Level.FINEST, logger.getName(), "MongoDBMetaField.ensureColumnsExist",
											"SCHEMADEF:      Cannot resolve parent reference for " + pcol.getName());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Expects a source table whose columns are already loaded and linked to their parents. This
	 * table takes the mapped name as its name and keeps the schema object name as userTableName.
	 */
	final void initializeUserTable(final MongoDBMetaObject source, final ColumnSchema stab, final Logger logger) {

		boolean finest = logger.isLoggable(Level.FINEST);
		StringBuilder sbld = new StringBuilder();

		this.initFrom(source);
		this.userDefined = true;

		this.schemaDef = stab;

		this.name = stab.getMappedName();
		this.userTableName = stab.getObjectName();

		if (finest) {
			logger.logp(Level.FINEST, logger.getName(), "MongoDBMetaObject.initializeUserDefinedTable", "SCHEMADEF: creating child table " + this.getSchemaName());
			sbld.setLength(0);
		}

		ArrayList<ColumnDef> columns = new ArrayList<ColumnDef>();
		boolean hasKey = false;
		ArrayList<IndexSchema> stabColumns = stab.getColumns();
		if (null != stabColumns) {

			if (finest) {
				sbld.append("SCHEMADEF:    " + this.getSchemaName() + " Metadata:");
			}

			HashMap<String, MongoColumn> columnMap = new HashMap<String, MongoColumn>();
			int iMax = 0;
			for (IndexSchema svar : stabColumns) {
				DocumentTable scol = (DocumentTable) svar;

				MongoColumn column = null;
				MongoColumn nativeCol;
				// A computed column is first built against the source table for its schema info
				// and then copied into this table. Each computed column therefore uses two index
				// values from iMax.
				if (scol.isComputed()) {

					MongoDBColumnType nativeType = MongoDBColumnType.fromSqlType(scol.getSqlType());
					nativeCol = new MongoColumn(source, nativeType, iMax++);
					nativeCol.applySchemaInfo(scol);

					column = new MongoColumn(this, nativeType, iMax++);
					column.inheritFrom((MetadataNode) nativeCol);
					column.resolvePath(source);
					column.setComputed(true);

					column.setLabel(scol.getLabel());

				} else {
					nativeCol = (MongoColumn) source.findField(svar.getObjectName());
					// If an earlier column already created this one as a hidden parent, that
					// placeholder is reused and made queryable rather than duplicated.
					column = (MongoColumn) columnMap.remove(nativeCol.getFullPath());
					if (null == column) {
						column = new MongoColumn(this, nativeCol.kind, iMax++);
						column.inheritFrom((MetadataNode) nativeCol);
						column.resolvePath(source);
						MongoColumn pfield = nativeCol.getParentColumn();
						MongoColumn cfield = column;
						// The loop walks up the source's parent chain and gives each ancestor a
						// copy keyed by full path. Ancestors not yet seen become non-queryable
						// placeholders; those placeholders exist only in columnMap and as parents,
						// not in the columns list.
						while (null != pfield) {

							MongoColumn query = (MongoColumn) columnMap.get(pfield.getFullPath());
							if (null != query) {
								cfield.setParentColumn(query);
							} else {
								MongoColumn pcol = new MongoColumn(this, pfield.kind, iMax++);
								pcol.inheritFrom((MetadataNode) pfield);
								pcol.resolvePath(source);
								pcol.setCanQuery(false);
								cfield.setParentColumn(pcol);
								columnMap.put(pcol.getFullPath(), pcol);
							}
							cfield = cfield.getParentColumn();
							pfield = pfield.getParentColumn();
						}
					} else {
						column.setCanQuery(true);
					}
				}

				column.initFromSchema(scol);
				if (scol.isKey()) {
					hasKey = true;
				}

				String tname = scol.getRefTable();
				String sname = scol.getRefColumn();
				if (null != tname && null != sname) {
					column.setTableAndSchema(tname, sname);
					// Only the first column with both a reference table and a reference column
					// marks the table created and is flagged generated; later ones, or an already
					// remapped table, skip this.
					if (!this.hasState()) {
						this.setCreated();
						column.setGenerated(true);
					}
				}

				if (scol.isNormalArray()) {
					column.setNormalArray(true);
					// A normal array column marks the table remapped, replacing a created state.
					this.setRemapped();
				}
				if (scol.isArrayMember()) {
					column.setArrayMember(true);
				}

				if (finest) {
					sbld.append("\nSCHEMADEF:    Column: " + column.describe());
				}
				columnMap.put(column.getFullPath(), column);
				columns.add(column);
			}

			if (!hasKey) { // no key column declared: link to the source's _id column

				// The link column copies the source's _id column. The forward key on this table
				// and the imported key on the source both use the link column's name; the link
				// column itself goes into columnMap but not into the field list.
				MongoColumn source_id = (MongoColumn) source.findField("_id");

				MongoColumn nativeCol = new MongoColumn(this, source_id.kind, iMax++);
				nativeCol.inheritFrom((MetadataNode) source_id);
				nativeCol.resolvePath(source);
				columnMap.put(nativeCol.getFullPath(), nativeCol);

				this.addRelationship(nativeCol, source.getName(), "_id");

				source.addJoinRelationship(source_id, this.getName(), nativeCol.getName());
			}

			this.setFields(columns);

		} else {
			if (finest) {
				sbld.append("SCHEMADEF:    Column list is empty; skipping table.");
			}
		}

		if (finest) {
			String message = sbld.toString();
			logger.logp(Level.FINEST, logger.getName(), "MongoDBMetaObject.initializeUserDefinedTable", message);
		}
	}

	/**
	 * Nothing happens unless the definition is active. Matching columns are renumbered from 0 in
	 * schema order, and names with no matching field are skipped without taking an index.
	 */
	final void updateColumns(final ColumnSchema stab) {
		this.schemaDef = stab;
		if (stab.isActive()) {
			int idx = 0;
			ArrayList<IndexSchema> stabColumns = stab.getColumns();
			if (null != stabColumns) {
				for (IndexSchema svar : stabColumns) {
					DocumentTable scol = (DocumentTable) svar;
					MongoColumn column = (MongoColumn) this.findField(svar.getObjectName());
					if (null != column) {
						column.initFromSchema(scol);
						this.setFieldIndex(column, idx++);
					}
				}
			}
		}
	}

	public void setUserDefined(boolean x) {
		this.userDefined = x;
	}

	public void setRemapped() {
		state = STATE_REMAPPED;
	}

	public boolean isRemapped() {
		return state == STATE_REMAPPED;
	}

	public void setCreated() {
		state = STATE_CREATED;
	}

	public boolean isCreated() {
		return state == STATE_CREATED;
	}

	public boolean hasState() {
		return state != STATE_NONE;
	}

	/**
	 * Falls back to the table name when no user table name has been set.
	 */
	public String getUserTableName() {
		if (this.userTableName == null) {
			return this.name;
		}
		return this.userTableName;
	}

	/**
	 * Returns the package name, a dot and the user table name when set, otherwise the table name,
	 * for example "sales.orders".
	 */
	public String getQualifiedName() {
		if (null != this.userTableName) {
			return this.parent.getName() + "." + this.userTableName;
		}
		return this.parent.getName() + "." + this.name;
	}

	/**
	 * Returns the mapped name from the schema definition when present, otherwise the table name.
	 */
	public String getSchemaName() {
		if (this.schemaDef != null) {
			String sname = this.schemaDef.getMappedName();
			if (sname != null) {
				return sname;
			}
		}
		return this.name;
	}

	/**
	 * Returns false for a non-queryable table, an inactive definition or an empty field list.
	 * Otherwise returns true as soon as any column is queryable.
	 */
	final boolean hasKeyColumn() {

		if (!this.queryable) {
			return false;
		}

		if (this.schemaDef != null) {
			if (!this.schemaDef.isActive()) {
				return false;
			}
		}

		for (int i = 0, n = this.getFieldCount(); i < n; i++) {
			MongoColumn c = (MongoColumn) getField(i);
			if (c.isQueryable()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * add a foreign key linking two tables together.
	 */
	public void addRelationship(MongoColumn pcol, String ftable, String fcol) {
		// The key name joins table, column, target table and target column, each followed by "$",
		// such as "items$_id$orders$_id$". An existing key with that name makes the call do
		// nothing.
		StringBuilder sbld = new StringBuilder();
		sbld.append(this.name);
		sbld.append("$");
		sbld.append(pcol.getName());
		sbld.append("$");
		sbld.append(ftable);
		sbld.append("$");
		sbld.append(fcol);
		sbld.append("$");
		String ixname = sbld.toString();
		if (null != this.findKey(ixname)) {
			return;
		}
		KeyDef key = new KeyDef(this, 1);
		key.setColumn(0, pcol);
		key.setName(ixname);
		key.setTargetTable(ftable);
		key.setTargetColumn(0, fcol);
		key.setVirtual(true);
		this.keys.add(key);
	}

	/**
	 * add a foreign key import from another table.
	 */
	public void addJoinRelationship(MongoColumn pcol, String ftable, String fcol) {
		// Uses the same name scheme as addRelationship, but checks and stores the key among the
		// foreign keys and marks it imported.
		StringBuilder sbld = new StringBuilder();
		sbld.append(this.name);
		sbld.append("$");
		sbld.append(pcol.getName());
		sbld.append("$");
		sbld.append(ftable);
		sbld.append("$");
		sbld.append(fcol);
		sbld.append("$");
		String ixname = sbld.toString();
		if (null != this.findForeignKey(ixname)) {
			return;
		}
		ForeignKeyDef key = new ForeignKeyDef(this, 1);
		key.setColumn(0, pcol);
		key.setName(ixname);
		key.setTargetTable(ftable);
		key.setTargetColumn(0, fcol);
		key.setVirtual(true);
		key.setImported(true);
		this.foreignKeys.add(key);
	}

}
