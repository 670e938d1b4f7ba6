/*
 * Builds the metadata of one Cassandra column, either from a TableDefinition field through
 * initialize or from saved XML through readAttributes, and writes its Cassandra-specific
 * attributes back through writeAttributes. Both build paths settle the native name, the quoted
 * qualified name, the internal type name and a ValueFactory codec. A nested type parses its own
 * codec, tuple fields share one TupleType codec kept on the owning CassandraTable, and other
 * fields get a plain codec for their type. Tuple fields must therefore be built in tupleIndex
 * order, starting with index 1, so the shared codec exists before later fields append to it.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.TableDefinition.FieldDefinition;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.NameMapper;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.TableMetadata;

import java.sql.Types;
import java.util.ArrayList;

public class CassandraColumn extends ColumnMetadata {
	private static String revision = "$Revision: #17 $";
	static final int PARTITION_KEY_FLAGS = 129; // 0x81;
	static final int CLUSTERING_KEY_FLAGS = 189; // 0xBD;
	static final int INDEXED_FLAG = 1;

	// types of nested fields...
	public static final int COMPLEX_NONE = 0;
	/**
	 * Complex field kinds are distinct single-bit values; writeAttributes stores the number and
	 * readAttributes reads it back with COMPLEX_NONE as the default.
	 */
	public static final int COMPLEX_SET = 1;
	public static final int COMPLEX_LIST = 2;
	public static final int COMPLEX_LIST_ID = 4;
	public static final int COMPLEX_MAP_KEY = 8;
	public static final int COMPLEX_MAP = 16;
	public static final int COMPLEX_NESTED = 32;

	public int complexFieldType; // set when the field belongs to a complex type, such as a set, list, map or nested type

	ValueFactory dataType; // value factory for the column's type

	public String nativeName;
	public String qualifiedName; // quoted, qualified way to access the field
	public String baseQualifiedName;

	int tupleIndex; // index of the field if inside a tuple, if the field is not inside a tuple this value is 0
	int numFieldsInTuple;

	String udtElement;

	boolean isIndexed;
	private NativeTypeInfo typeInfo;

	ArrayList<Option> options; // options read from the Options element
	private CassandraColumn parentColumn;
	boolean isKey; // column is part of the primary key
	boolean isPartitionKey; // column is part of the partition key
	boolean isClustering; // set for key columns that are not partition keys
	private FieldDefinition fieldDef;
	String nestedType;

	/**
	 * Copies scale, nullability and kind from the type; indexFlags starts at getDecimalDigits,
	 * which NativeTypeInfo returns as 0, and initialize later recomputes both nullable and
	 * indexFlags.
	 */
	protected CassandraColumn(TableMetadata table, NativeTypeInfo typeInfo, int ordinal) {
		super(table, typeInfo.getTypeName(), ordinal);
		this.typeInfo = typeInfo;

		scale = typeInfo.getScale();
		nullable = typeInfo.isNullable();
		
		indexFlags = typeInfo.getDecimalDigits();
		
		typeKind = typeInfo.getTypeKind();
	}

	@Override
	public int getSqlType() {
		// The SQL type is the type ID of the current typeInfo, which initialize replaces, so the
		// result can change once a field definition is applied.
		return typeInfo.getTypeId();
	}
	
	protected void initialize(CassandraMetadata sm, TableDefinition tableDef, FieldDefinition fieldDef,
			NameMapper nameMapper) {
		int initialTypeCode = this.typeInfo.getTypeCode(); // save initial type code, typeInfo is replaced below
		this.isKey = fieldDef.isKey;
		this.isPartitionKey = fieldDef.isPartitionKey;
		this.fieldDef = fieldDef;
		
		this.nestedType  = fieldDef.nestedType;
		if (this.nestedType != null) {
			this.complexFieldType = COMPLEX_NESTED;
		}

		if (0 != fieldDef.tupleIndex) {	// if this is a tuple, then the tuple index is present
			nativeName = fieldDef.description;
			tupleIndex = fieldDef.tupleIndex;
			numFieldsInTuple = fieldDef.tupleFieldCount;
		}
		
		if (null != fieldDef.udtElement) {
			this.nativeName = fieldDef.description;
			this.udtElement = fieldDef.udtElement;
		}

		isIndexed = (null != fieldDef.label);
		 
		// Re-resolves the type from its CQL name; case sensitivity, the codec and the scale check
		// below use this replacement, while the check still compares against the original type
		// code saved above.
		typeInfo = DataTypes.fromCqlName(this.getDataTypeName());
		this.name = fieldDef.name;
		autoIncrement = false;
		// Key columns are neither nullable nor writable; all other columns are both, until the
		// depth check below.
		nullable = writable = !this.isKey;
		currency = false;
		signed = false;
		caseSensitive = typeInfo.isCharacterType();
		nativeScale = typeInfo.getScale();
		displaySize = computeDisplaySize();
		internalTypeName = toInternalTypeName(nestedType);

		// Columns of derived map, set or list tables are never nullable, even when they are not
		// keys.
		if (tableDef.depth != 0) {
			nullable = false;
		}
		indexFlags = 0;
		// Key flags are set only for key fields that are indexed or whose table has tableType
		// KIND_NONE; partition keys get PARTITION_KEY_FLAGS, other keys get CLUSTERING_KEY_FLAGS
		// and count as clustering columns.
		if (this.isKey && (fieldDef.isIndexed || ((CassandraTable) this.getTable()).tableType == TableDefinition.KIND_NONE)) {
			if (this.isPartitionKey) {
				indexFlags = PARTITION_KEY_FLAGS;
			} else {
				indexFlags = CLUSTERING_KEY_FLAGS;
				this.isClustering = true;
			}
		}
		// A field with a label is indexed, and the indexed bit is ORed onto any key flags set
		// above.
		if (this.isIndexed) {
			indexFlags |= INDEXED_FLAG;
		}
		// When scale is 0 and the resolved type's maximum length is 3, a column whose original
		// type code was CHAR, VARCHAR or LONGVARCHAR takes the resolved type's scale.
		if (this.scale == 0 && typeInfo.getMaxLength() == 3) {
			if (initialTypeCode == Types.CHAR || initialTypeCode == Types.VARCHAR || initialTypeCode == Types.LONGVARCHAR) {
				this.scale = typeInfo.getScale();
			}
		}
			
		int labelIndex = -1;
		if (tableDef.parent != null) { // fields of a child table carry a $-suffix naming their part of the complex type
			// For example, description "tags$SET" gives nativeName "tags" and label "$SET", hence
			// COMPLEX_SET. "$LIST" also replaces indexFlags with INDEXED_FLAG, and "$LISTID"
			// replaces them with CLUSTERING_KEY_FLAGS, dropping the flags set above. Any other
			// suffix counts as a map value, and every branch overrides a COMPLEX_NESTED set
			// earlier.
			labelIndex = fieldDef.description.indexOf("$");
			if (-1 < labelIndex) {
				this.nativeName = fieldDef.description.substring(0, labelIndex);
				String label = fieldDef.description.substring(labelIndex);
				if (label.equals("$SET")) {
					complexFieldType = COMPLEX_SET;
				}
				else if (label.equals("$LIST")) {
					complexFieldType = COMPLEX_LIST;
					this.indexFlags = INDEXED_FLAG;
				}
				else if (label.equals("$LISTID")) {
					complexFieldType = COMPLEX_LIST_ID;
					this.indexFlags = CLUSTERING_KEY_FLAGS;
				}
				else if (label.equals("$MAPKEY")) {
					complexFieldType = COMPLEX_MAP_KEY;
				}
				else {
					complexFieldType = COMPLEX_MAP;
				}
			}
			else {
				this.nativeName = fieldDef.description;
			}
			
			// Child-table columns always get a plain codec for their type, even when a nested type
			// or a tuple index is set.
			this.dataType = sm.columnTypes.codecFor(typeInfo);

		}
		else {
			// A nested type takes precedence over tuple handling.
			if  (nestedType != null) {
				this.dataType = createNestedType();
			} else if (this.tupleIndex == 1) {
				CassandraTable table = (CassandraTable) this.table;
				this.dataType = sm.columnTypes.codecForName("TupleType");
				dataType.addElementType(sm.columnTypes.codecFor(typeInfo));
				table.setDataType(dataType);
			} else if (tupleIndex > 1) {
				this.dataType = ((CassandraTable) this.table).getDataType();
				this.dataType.addElementType(sm.columnTypes.codecFor(typeInfo));
			} else {
				complexFieldType = COMPLEX_NONE;
				this.dataType = sm.columnTypes.codecFor(typeInfo);
			}
		}
		
		// Fallback when no tuple, UDT or suffix rule set a native name: child-table columns use
		// the description, others use the column name.
		if (this.nativeName == null) {
			this.nativeName = (tableDef.parent != null) ? fieldDef.description : this.name;
		}
		
		// Must run last, once nativeName has its final value.
		buildQualifiedNames();
	}
	
	@Override
	protected void refresh() {
		typeKind = typeInfo.getTypeKind();
	}

	final NativeTypeInfo getTypeInfo() {
		return this.typeInfo;
	}
	
	final String getNativeName() {
		return this.nativeName;
	}
	
	final CassandraColumn getParentColumn() {
		return this.parentColumn;
	}
	
	/**
	 * Returns the label of the first option with the given value, or null when no options were
	 * read or none matches.
	 */
	final String getOptionLabel(int value) {
		String result = null;
		Option option;
		if (options != null) {
			for (int i = 0 ; i < options.size() ; i++) {
				option = options.get(i);
				if (option.value == value) {
					result = option.label;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Matches labels case-insensitively and returns the first match's value, or -1 when no options
	 * were read or none matches.
	 */
	final int getOptionValue(String label) {
		int result = -1;
		Option option;
		if (options != null) {
			for (int i = 0 ; i < options.size() ; i++) {
				option = options.get(i);
				if (option.label.equalsIgnoreCase(label)) {
					result = option.value;
					break;
				}
			}
		}
		return result;
	}

	@Override
	protected void readOptions(XMLStreamReader reader) throws XMLStreamException {
		expectElement(reader, "Options");

		options = new ArrayList<Option>();
		int ev = reader.next();
		while (ev != XMLStreamConstants.END_ELEMENT) {
			if (ev == XMLStreamConstants.START_ELEMENT) {
				expectElement(reader, "Option");

				Option option = new Option();

				option.value = getIntAttribute(reader, null, "value", 0);
				option.label = reader.getAttributeValue(null, "label");

				// For an empty Option element this steps to its end tag, so the next END_ELEMENT
				// the loop sees is the closing Options tag.
				reader.next();

				options.add(option);
			}

			ev = reader.next();
		}
	}

	public ValueFactory getDataType() {
		return this.dataType;
	}
	
	@Override
	protected void writeAttributes(XMLStreamWriter writer) throws XMLStreamException {
		// Columns read back from XML have no field definition, so no parent link.
		TableDefinition parent = (fieldDef == null) ? null : fieldDef.owner.parent;
		boolean writeParent = false;
		
		// nativeName must be non-null here; it is written only when it differs from the column
		// name, and readAttributes falls back to the name when the attribute is absent.
		if (!this.nativeName.equals(this.name)) {
			writer.writeAttribute(CassandraMetadata.NAMESPACE_PREFIX, "http://vendor.example/cloud/native/cassandra", "nativeName",
					this.nativeName);
		}
		// A zero tuple index and COMPLEX_NONE are omitted; readAttributes reads both back with a
		// default of 0.
		if (tupleIndex != 0) {
			writer.writeAttribute(CassandraMetadata.NAMESPACE_PREFIX, "http://vendor.example/cloud/native/cassandra", "tupleIndex",
					Integer.toString(tupleIndex));
			writer.writeAttribute(CassandraMetadata.NAMESPACE_PREFIX, "http://vendor.example/cloud/native/cassandra", "numFieldsInTuple",
					Integer.toString(numFieldsInTuple));
		}
		if (complexFieldType != COMPLEX_NONE) {
			writer.writeAttribute(CassandraMetadata.NAMESPACE_PREFIX, "http://vendor.example/cloud/native/cassandra", "complexFieldType",
					Integer.toString(complexFieldType));
		}
		if (this.udtElement != null) {
			writer.writeAttribute(CassandraMetadata.NAMESPACE_PREFIX, "http://vendor.example/cloud/native/cassandra", "udtElement",
					this.udtElement);
		}
		// parent links are only written for fields that are not part of a complex field
		if (parent != null && COMPLEX_NONE == complexFieldType) {
			writeParent = true;
		}
		if (isIndexed) {
			writer.writeAttribute(CassandraMetadata.NAMESPACE_PREFIX, "http://vendor.example/cloud/native/cassandra", "isIndexed",
					"true");
		}
		if (this.isPartitionKey) {
			writer.writeAttribute(CassandraMetadata.NAMESPACE_PREFIX, "http://vendor.example/cloud/native/cassandra", "partitionKey",
					"true");
		}
		if (writeParent) {
			// These two attributes are written without the Cassandra namespace; parentField is the
			// name of the parent definition's first field.
			writer.writeAttribute("parentObject", parent.name);
			writer.writeAttribute("parentField", parent.fields.get(0).name);  
		}
		if (this.nestedType != null) {
			writer.writeAttribute(CassandraMetadata.NAMESPACE_PREFIX, "http://vendor.example/cloud/native/cassandra", "nestedType",
					nestedType);
		}
	}

	@Override
	protected void readAttributes(XMLStreamReader reader) throws XMLStreamException {
		// Cassandra attributes are read first, and the steps that use the column name (cache
		// registration, nativeName fallback) come after super.readAttributes.
		nativeName = reader.getAttributeValue("http://vendor.example/cloud/native/cassandra", "nativeName");
		tupleIndex = getIntAttribute(reader, "http://vendor.example/cloud/native/cassandra",
				"tupleIndex", 0);
		numFieldsInTuple = getIntAttribute(reader, "http://vendor.example/cloud/native/cassandra",
				"numFieldsInTuple", 0);
		// The presence of the attribute alone sets isIndexed and isPartitionKey; its value is not
		// checked.
		isIndexed = (null != reader.getAttributeValue("http://vendor.example/cloud/native/cassandra", "isIndexed"));
		isPartitionKey = (null != reader.getAttributeValue("http://vendor.example/cloud/native/cassandra", "partitionKey"));
		complexFieldType = getIntAttribute(reader, "http://vendor.example/cloud/native/cassandra", "complexFieldType", 0);
		udtElement = reader.getAttributeValue("http://vendor.example/cloud/native/cassandra", "udtElement");
		nestedType = reader.getAttributeValue("http://vendor.example/cloud/native/cassandra", "nestedType");
		internalTypeName = toInternalTypeName(nestedType);
		super.readAttributes(reader);

		CassandraMetadata metadata = (CassandraMetadata) this.table.getSchema().getMetadata();
		metadata.schemaCache.register(this.table.getSchema().getName(), this.table.getName(), this.name);

		if (null == nativeName) {
			nativeName = this.name;
		}
		buildQualifiedNames();
		
		// Same codec choice as in initialize, except that this path has no child-table branch.
		if (nestedType != null) {
			dataType = createNestedType();
		}
		else if (tupleIndex == 1) {
			CassandraTable table = (CassandraTable) this.table;
			this.dataType = metadata.columnTypes.codecForName("TupleType");
			dataType.addElementType(metadata.columnTypes.codecFor(typeInfo));
			table.setDataType(dataType);
		}
		else if (tupleIndex > 1) {
			this.dataType = ((CassandraTable) this.table).getDataType();
			dataType.addElementType(metadata.columnTypes.codecFor(typeInfo));
		}
		else {
			dataType = metadata.columnTypes.codecFor(typeInfo);
		}
		
		// A column is a key exactly when the superclass read a key position of 0 or more.
		this.isKey = (this.keyPosition > -1);
	}

	/**
	 * Example: nativeName addr and udtElement city give baseQualifiedName "addr" and qualifiedName
	 * "addr"."city"; without a UDT element only qualifiedName is set, to "addr".
	 */
	private final void buildQualifiedNames() { 
		StringBuilder buffer = new StringBuilder(48);
		buffer.append('"').append(this.nativeName).append('"'); // qualified name is "<bare name>"."<element name>"
		if (udtElement != null) {
			this.baseQualifiedName = buffer.toString();
			buffer.append(".\"").append(udtElement).append('"');
		}
		this.qualifiedName = buffer.toString();
	}
	
	public String getUdtElement() {
		return this.udtElement;
	}

	/**
	 * nestedType must contain "Type"; the text up to and including its first occurrence names the
	 * codec, which then parses the rest. Example: "ListType(...)" gives codec name "ListType", and
	 * parsing starts at offset 8.
	 */
	final ValueFactory createNestedType() {
		int i = nestedType.indexOf("Type");
		String typeName = nestedType.substring(0, i + "Type".length());
		CassandraMetadata metadata = (CassandraMetadata) this.table.getSchema().getMetadata();
		ValueFactory codec = metadata.columnTypes.codecForName(typeName);
		codec.parseType(nestedType, i + "Type".length());
		return codec;
	}
	
	/**
	 * Returns null for null input; otherwise rewrites native type names inside the nested type
	 * string into their type names, for the first codecCount entries of DataTypes.ALL_TYPES other
	 * than TEXT.
	 */
	private final String toInternalTypeName(String nestedType) {
		String replacement;
		String cassName;
		int offset;
		String typeName = nestedType;
		CassandraMetadata metadata;
		if (typeName != null) {
			metadata = (CassandraMetadata) this.table.getSchema().getMetadata();
			int ordinal = metadata.columnTypes.codecCount();
			for (int i = 0 ; i < ordinal ; i++) {
				cassName = DataTypes.ALL_TYPES[i].getNativeName();
				replacement = DataTypes.ALL_TYPES[i].getTypeName();
				if ( ! replacement.equals("TEXT")) {
					offset = typeName.indexOf(cassName, 0);
					int len = cassName.length();
					while (offset >= 0) {
						// A match counts only as a whole token: it is at the start or after '(',
						// ':' or ',', and it is followed by '(', ')', ',' or '['. Example: with
						// native name N and type name T, X(N,N) becomes X(T,T), while a longer
						// name that contains N is left alone.
						if ((offset == 0 || -1 != "(:,".indexOf(typeName.charAt(offset - 1))) && -1 != "(),[".indexOf(typeName.charAt(offset + len))) {
							typeName = typeName.substring(0, offset) + replacement + typeName.substring(offset + len);
						}
						// The search resumes one character past the match, in the possibly
						// rewritten string.
						offset = typeName.indexOf(cassName, offset + 1);
					}
				}
			}
		}
		return typeName;
	}

	/**
	 * One value and label pair read from an Option element.
	 */
	static class Option {

		int value;
		String label;

	}

}
