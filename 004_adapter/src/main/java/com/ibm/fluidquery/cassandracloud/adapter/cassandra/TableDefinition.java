package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Describes a regular table, or a child table derived from a set, list or map field of a parent,
 * before it becomes metadata.
 */
public class TableDefinition {

	static final int KIND_NONE = 0;
	static final int KIND_MAP = 1;
	static final int KIND_SET = 2;
	static final int KIND_LIST = 3;
	static final int KIND_MAX = KIND_LIST; // must be the largest index of KIND_NAMES;
	/**
	 * Indexed by the KIND_* values and by depth; index 0 is the empty name used for regular
	 * tables.
	 */
	static final String[] KIND_NAMES = { "", "map", "set", "list" };

	public String keyspaceName;
	public String name;
	public TableDefinition parent; // the parent table this child table was derived from, null for regular tables
	public String remark;
	public String relationName; // if this table represents a child table, this indicates the column name of the list,set,map field in the parent
	public int fieldCount;
	public ArrayList<FieldDefinition> fields;
	private HashMap<String, FieldDefinition> fieldsByName;
	public int keyFieldCount;
	public ArrayList<TableDefinition> children; // child tables derived from fields of this table
	public int depth; // 0 for regular tables, others for derived lists, sets, maps

	TableDefinition(String keyspaceName, String tableName, String remark) {
		this.keyspaceName = keyspaceName;
		this.name = tableName;
		this.remark = remark;
		fields = new ArrayList<TableDefinition.FieldDefinition>();
		fieldsByName = new HashMap<String, FieldDefinition>();
	}

	/**
	 * The child adds itself to the parent's children only when the parent already has a key field.
	 * keyFieldCount counts key fields, not children.
	 */
	TableDefinition(TableDefinition parent, String tableName, String fieldName, int depth) {
		this.keyspaceName = parent.keyspaceName;
		this.parent = parent;
		this.relationName = fieldName;
		this.name = tableName;
		fields = new ArrayList<TableDefinition.FieldDefinition>();
		fieldsByName = new HashMap<String, FieldDefinition>();
		if (0 < parent.keyFieldCount) {
			if (null == parent.children) {
				parent.children = new ArrayList<TableDefinition>();
			}
			parent.children.add(this);
		}
		this.depth = depth;
	}

	/**
	 * The native type of a class name, or null for a type DataTypes does not know (such as
	 * EmptyType or DateType), so that its field is skipped.
	 */
	private static NativeTypeInfo knownType(String className) {
		try {
			return DataTypes.fromClassName(className);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public boolean hasField(String fieldName) {
		return fieldsByName.containsKey(fieldName);
	}

	/**
	 * Indexes are checked against fieldCount, not fields.size(). Copied fields are not counted, so
	 * they can lie beyond the reach of these getters.
	 */
	public String getFieldName(int fieldIndex) {
		String result = null;
		if (fieldIndex >= 0 && fieldIndex < fieldCount) {
			result = fields.get(fieldIndex).name;
		}
		return result;
	}

	public String getFieldTypeName(int fieldIndex) {
		String result = null;
		if (fieldIndex >= 0 && fieldIndex < fieldCount) {
			result = fields.get(fieldIndex).type.getTypeName();
		}
		return result;
	}

	public String getFieldLabel(int fieldIndex) {
		String result = null;
		if (fieldIndex >= 0 && fieldIndex < fieldCount) {
			result = fields.get(fieldIndex).label;
		}
		return result;
	}

	/**
	 * Fields whose class name maps to no known type are dropped silently. Key fields also raise
	 * keyFieldCount. A repeated name adds a second list entry, while the map keeps only the latest
	 * one.
	 */
	public void addField(String name, String dataType, String label, boolean isKey, boolean isPartitionKey,
			String descr) {
		NativeTypeInfo inf = knownType(dataType);
		if (null == inf) { // for undefined data types, skip them
			return;
		}
		if (isKey) {
			keyFieldCount++;
		}

		this.fieldCount++;
		FieldDefinition fd = new FieldDefinition(name, inf, label, isKey, isPartitionKey, false, descr, this);
		fields.add(fd);
		fieldsByName.put(name, fd);
	}

	/**
	 * Same as addField, except isPartitionKey is ignored and always stored as false.
	 */
	public void addSimpleField(String name, String dataType, String label, boolean isKey, boolean isPartitionKey,
			String descr) {
		NativeTypeInfo inf = knownType(dataType);
		if (null == inf) { // for undefined data types, skip them
			return;
		}
		if (isKey) {
			keyFieldCount++;
		}

		this.fieldCount++;
		FieldDefinition fd = new FieldDefinition(name, inf, label, isKey, false, false, descr, this);
		fields.add(fd);
		fieldsByName.put(name, fd);
	}

	/**
	 * tupleIndex counts from 1 within the tuple; 0 would mean no tuple.
	 */
	public void addTupleField(String name, String dataType, String label, boolean isKey, boolean isPartitionKey,
			String descr, int tupleIndex, int numFields) {
		NativeTypeInfo inf = knownType(dataType);
		if (null == inf) { // for undefined data types, skip them
			return;
		}
		if (isKey) {
			keyFieldCount++;
		}

		this.fieldCount++;
		FieldDefinition fd = new FieldDefinition(name, inf, label, isKey, isPartitionKey, false, descr, this);
		fd.tupleIndex = tupleIndex;
		fd.tupleFieldCount = numFields;
		fields.add(fd);
		fieldsByName.put(name, fd);
	}

	public void addUdtField(String name, String dataType, String label, boolean isKey, boolean isPartitionKey,
			String elementName, String descr) {
		NativeTypeInfo inf = knownType(dataType);
		if (null == inf) { // for undefined data types, skip them
			return;
		}
		if (isKey) {
			keyFieldCount++;
		}

		this.fieldCount++;
		FieldDefinition fd = new FieldDefinition(name, inf, label, isKey, isPartitionKey, false, descr, this);
		fd.udtElement = elementName;
		fields.add(fd);
		fieldsByName.put(name, fd);
	}

	/**
	 * Copied fields are always keys and indexed, with no label. They change neither fieldCount nor
	 * keyFieldCount. Being indexed is what makes CassandraTable add a parent relationship.
	 */
	public void addCopiedField(String name, FieldDefinition old) {
		FieldDefinition fd = new FieldDefinition(name, old.type, null, true, old.isPartitionKey, true, old.description,
				this);
		fields.add(fd);
		fieldsByName.put(name, fd);
	}

	/**
	 * nestedType keeps the full type name as given; CassandraColumn parses it later.
	 */
	public void addNestedField(String name, String typeName, String label, boolean isKey, boolean isPartitionKey,
			String descr) {
		NativeTypeInfo typeInfo = knownType(typeName);
		if (null == typeInfo) { // for undefined data types, skip them
			return;
		}
		if (isKey) {
			keyFieldCount++;
		}

		this.fieldCount++;
		FieldDefinition fd = new FieldDefinition(name, typeInfo, label, isKey, isPartitionKey, false, descr, this);
		fd.nestedType = typeName;
		fields.add(fd);
		this.fieldsByName.put(name, fd);
	}

	class FieldDefinition {

		String name;
		String label;
		String description;

		boolean isKey;
		boolean isPartitionKey;
		boolean isIndexed;
		NativeTypeInfo type;
		int index;
		int tupleIndex;
		int tupleFieldCount; // fields in the tuple, 0 if there is no tuple
		String udtElement;
		int ordinal;
		TableDefinition owner; // the table definition this field belongs to
		String nestedType; // nested type name

		FieldDefinition(String name, NativeTypeInfo type, String label, boolean isKey, boolean isPartitionKey,
				boolean isIndexed, String descr, TableDefinition owner) {
			this.name = name;
			// The count is read from the enclosing table after the add methods have already raised
			// it, so the first field gets index 1. A copied field gets the current count
			// unchanged.
			this.index = fieldCount;
			this.label = label;
			this.description = descr;
			this.isKey = isKey;
			this.isPartitionKey = isPartitionKey;
			this.isIndexed = isIndexed;
			this.type = type;
			this.owner = owner;
		}

	}

}
