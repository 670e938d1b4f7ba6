/*
 * Table metadata for a Cassandra table or for a child table derived from a map, set or list
 * column. loadFromDefinition turns each field of a TableDefinition into an initialized
 * CassandraColumn. It then links the table to its children through its key columns, and to its
 * parent through its indexed copied key columns. tableType mirrors the definition's depth and is
 * saved to XML by name from KIND_NAMES. dataType holds the TupleType codec that tuple columns
 * share while they are built.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.TableDefinition.FieldDefinition;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.ChildRelationship;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.Metadata;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataProvider;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.NameMapper;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.ParentRelationship;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.TableMetadata;

import java.util.ArrayList;

public class CassandraTable extends TableMetadata {
	private static String revision = "$Revision: #8 $";

	String parentObjectName;
	int tableType; // 0 - not set/root, 1 - map, 2 - set, 3 - list
	int parentRelationshipCount;
	int childRelationshipCount;
	ValueFactory dataType; // for tables created by tuple columns with multiple fields, since it will have a single dataType 

	private MetadataProvider metadataProvider;

	public CassandraTable(CassandraSchema schema) {
		super(schema);
	}

	public CassandraTable(MetadataProvider metadataProvider) {
		this.metadataProvider = metadataProvider;
	}

	@Override
	public String getCatalogName() {
		return null;
	}

	@Override
	public Metadata getMetadata() {
		// With a provider, the session metadata is fetched on every call rather than stored; the
		// provider's session must then be non-null.
		return metadataProvider == null ? super.getMetadata() : metadataProvider.getSession().getMetadata();
	}

	@Override
	protected ColumnMetadata createColumn(String dataTypeName, int ordinal) {
		// Resolves the column's type from its CQL name through DataTypes.
		NativeTypeInfo inf = DataTypes.fromCqlName(dataTypeName);
		CassandraColumn column = new CassandraColumn(this, inf, ordinal);
		return column;
	}

	protected void loadFromDefinition(TableDefinition definition, NameMapper nameMapper) {
		this.name = definition.name;
		this.parentObjectName = (null == definition.parent) ? null : definition.parent.name;
		// Set before the loop because CassandraColumn.initialize reads tableType when it chooses
		// key flags.
		this.tableType = definition.depth;

		ArrayList<FieldDefinition> outFields = definition.fields;
		int fieldCount = outFields.size();
		CassandraMetadata sm = (CassandraMetadata) this.getMetadata();
		CassandraColumn column;
		ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>(fieldCount);
		FieldDefinition field;
		int outKeyPos = 0;
		int keyFields = 0;
		int rowKeyColCount = 0;
		for (int i = 0; i < fieldCount; i++) {
			field = outFields.get(i);
			column = new CassandraColumn(this, field.type, i);
			if (field.isKey) {
				keyFields++;
				// Key positions count up from 0 in field order, so key fields at indexes 0 and 3
				// get positions 0 and 1; they are set before initialize runs.
				column.setKeyPosition(outKeyPos++);
			}
			column.initialize(sm, definition, field, nameMapper);
			// TableDefinition creates a field indexed only in addCopiedField, so this counts the
			// parent key columns copied into a child table.
			if (field.isIndexed) {
				rowKeyColCount++;
			}
			columns.add(column);
		}
		this.setColumns(columns);
		if (definition.children != null) {
			for (TableDefinition child : definition.children) {
				// Each child relationship pairs this table's first keyFields columns with the
				// child's first fields of the same count.
				this.addChildRelationship(child.fields, child.name, keyFields);
			}
		}
		// A parent relationship needs a non-null definition.parent and uses the first
		// rowKeyColCount columns, so the copied fields must lead the field list.
		if (rowKeyColCount > 0) {
			this.addParentRelationship(columns, definition.parent.fields, rowKeyColCount);
		}
	}

	private final void addParentRelationship(ArrayList<ColumnMetadata> columns, ArrayList<FieldDefinition> parentFields, int rowKeyColCount) {
		// The counter advances on every call, so the first name is parent_relationship1; if a
		// relationship with that name already exists, nothing is added.
		String name = "parent_relationship" + ++parentRelationshipCount;
		if (null != findParentRelationship(name)) { // avoid duplicate relationship
			return;
		}

		ParentRelationship pr = new ParentRelationship(this, rowKeyColCount);
		pr.setName(name);

		pr.setTargetObject(parentObjectName);
		pr.setChild(false);

		for (int j = 0; j < rowKeyColCount; j++) {
			// the order of columns must match the order of attributes
			pr.setColumn(j, columns.get(j));
			pr.setTargetField(j, parentFields.get(j).name);
		}

		parentRelationships.add(pr);
	}

	public void addChildRelationship(ArrayList<FieldDefinition> fields, String objectName, int primaryKeyLength) {
		String name = "child_relationship" + ++childRelationshipCount;
		if (null != findChildRelationship(name)) { // avoid duplicate relationship
			return;
		}
		ChildRelationship cr = new ChildRelationship(this, primaryKeyLength);
		cr.setName(name);
		cr.setTargetObject(objectName);

		cr.setChild(true);
		cr.setValid(true);

		for (int j = 0; j < primaryKeyLength; j++) {
			// the order of columns must match the order of attributes
			cr.setColumn(j, this.getColumn(j));
			cr.setTargetField(j, fields.get(j).name);
		}
		childRelationships.add(cr);
	}

	@Override
	protected void writeAttributes(XMLStreamWriter writer) throws XMLStreamException {
		// Only derived tables write attributes; tableType is written as KIND_NAMES[tableType], so
		// it must stay within 0 to KIND_MAX.
		if (null != this.parentObjectName) {
			writer.writeAttribute(CassandraMetadata.NAMESPACE_PREFIX, "http://vendor.example/cloud/native/cassandra", "parentObject",
					this.parentObjectName);
			writer.writeAttribute(CassandraMetadata.NAMESPACE_PREFIX, "http://vendor.example/cloud/native/cassandra", "tableType",
					TableDefinition.KIND_NAMES[this.tableType]);
		}
	}

	@Override
	protected void readAttributes(XMLStreamReader reader) throws XMLStreamException {

		this.parentObjectName = reader.getAttributeValue("http://vendor.example/cloud/native/cassandra", "parentObject");
		String type = reader.getAttributeValue("http://vendor.example/cloud/native/cassandra", "tableType");

		// Raw values are read before the superclass handles the element, and the table is
		// registered in the schema cache afterwards, once its name is known.
		super.readAttributes(reader);

		CassandraMetadata metadata = (CassandraMetadata) this.schema.getMetadata();
		metadata.schemaCache.register(this.schema.getName(), this.name, null);

		int i;
		// Index 0 is skipped, so a missing or unmatched tableType leaves the current value, which
		// is 0 for a new table.
		for (i = 1; i <= TableDefinition.KIND_MAX; i++) {
			if (TableDefinition.KIND_NAMES[i].equals(type)) {
				this.tableType = i;
				break;
			}
		}

	}

	public final String getParentObjectName() {
		return this.parentObjectName;
	}

	public void setDataType(ValueFactory dataType) {
		this.dataType = dataType;
	}

	public ValueFactory getDataType() {
		return this.dataType;
	}

}
