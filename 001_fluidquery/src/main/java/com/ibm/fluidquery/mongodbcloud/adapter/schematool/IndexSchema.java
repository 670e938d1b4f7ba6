/*
 * Keeps a column's name variants, type, key and index flags and sampling statistics. The
 * native-type mapping, type inference and tree building are left to an adapter subclass. During
 * sampling, markColumn adds each value to the slot mapTypeIndex picks. bindSession then infers the
 * types of this field and its nested fields, and finishSetup sets the paths down the tree. linkTo
 * copies another column's state into this one, and read and write move the same state to and from
 * a Column element of the schema map.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.schematool;

import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.IndentingXmlWriter;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A column (document field) of a table in the schema map. While the source is sampled it counts
 * the values of each native type in one statistics slot per type; the adapter then infers the
 * column's type from them. The name is the document path ("address.city"), the raw name the
 * field's own label ("city"), the field name the flattened name ("address_city") and the alias
 * the SQL name. Nested fields are the children; the path is the field's place in the documents,
 * where the elements of an array share one path ending in ".#".
 */
public abstract class IndexSchema extends SchemaNode {

    /**
     * Number of statistics slots, fixed at construction and equal to the length of columns.
     */
    protected final int columnCount;

    /**
     * One slot per native type group, indexed by mapTypeIndex. A slot stays null until a value of
     * its type is counted or copied in.
     */
    protected final ColumnSpec[] columns;

    protected final boolean upperCase;

    /**
     * Nested fields without duplicates, since registerChild checks before adding. linkTo with
     * copyAll shares the source's child objects rather than copying them.
     */
    protected ArrayList<IndexSchema> children = new ArrayList<IndexSchema>();

    /** Set once a value of the adapter's array type was seen. */
    protected boolean arraySeen;

    /** Set for a key column: unique in its table, the one child tables refer to. */
    protected boolean nullable;

    /**
     * Native type code. Through mapTypeIndex, its slot supplies the data type name when the map
     * gives none.
     */
    protected int typeCode;

    /**
     * A java.sql.Types value; read defaults it to VARCHAR.
     */
    protected int sqlType;

    protected String typeName;

    protected int precision;

    /**
     * read sets it from precision, so it is not null after a read.
     */
    protected Integer precisionObject;

    /**
     * When set, getPath returns it instead of the name.
     */
    protected String qualifiedName;

    private final String rawName;

    /**
     * Starts as the raw name. initialize, linkTo with copyAll and read can replace it.
     */
    private String fieldName;

    /**
     * Used only when no parent object is linked; getParentName prefers the parent's own name.
     */
    private String parentName;

    private boolean indexed;

    private boolean hidden;

    /**
     * setRequired and setOptional write this same field, with opposite meanings.
     */
    private boolean required = true;

    private boolean selectable = true;

    private boolean nested;

    /**
     * Inner unless setOuter or the map's outer attribute makes it outer.
     */
    private int relationType = RELATION_INNER;

    private int indexState;

    private String indexName;

    private String sourceName;

    private String sourceKey;

    private String dataTypeName;

    /**
     * Null means no override. read leaves it null when the attribute is absent, and write then
     * omits it.
     */
    private Integer sizeOverride;

    private Integer displaySizeOverride;

    private int currentCount;

    private Integer maxCount;

    private int nestedCount;

    /** The table whose column list holds this column; null for a column listed from the source. */
    private ColumnSchema table;

    /**
     * Only these two values are stored, since setOuter and read each pick one of them.
     */
    public static final int RELATION_INNER = 1;

    public static final int RELATION_OUTER = 4;

    protected IndexSchema(String name, String rawName, int columnCount, boolean upperCase) {
        super(name, rawName);
        this.rawName = rawName;
        this.fieldName = rawName;
        this.columnCount = columnCount;
        this.columns = new ColumnSpec[columnCount];
        this.upperCase = upperCase;
    }

    /** The name with a leading underscore replaced by the replacement. */
    protected static String applyNameRules(String raw, String replacement) {
        // Only a leading underscore is replaced, and only with a non-null replacement. "_id" with
        // "x" gives "xid", while "_id" with null, and "id" with anything, stay as they are. A null
        // raw throws NullPointerException.
        if (raw.startsWith("_") && replacement != null) {
            return replacement + raw.substring(1);
        }
        return raw;
    }

    /** The statistics slot of a native type code. */
    protected abstract int mapTypeIndex(int typeCode);

    protected abstract void clearColumns();

    protected abstract ColumnSpec createColumn(int typeIndex);

    /** Widens the slot's size and scale for a value of the given native type and length. */
    protected abstract void applySizeHint(int typeCode, ColumnSpec column, int length);

    /** The native type code that stands for an SQL type. */
    protected abstract int nativeTypeFor(int sqlType);

    /** Sets the column's type from the statistics gathered. */
    public abstract void inferType(BaseSession session);

    /** Sets the alias as the adapter's naming rules make it from the given name. */
    public abstract void setNameFor(String rawName, BaseSession session);

    /** Infers the types of the nested fields and makes them the children. */
    public abstract void refreshChildren(BaseSession session);

    public abstract void setParent(IndexSchema parent);

    public abstract IndexSchema getParent();

    /** Sets the path from the parent, looked up by name in the table when not linked. */
    protected abstract void updateQualifiedName(ColumnSchema table);

    /** Builds the tables of the nested fields given, down to maxDepth levels (-1 for all). */
    public abstract ArrayList<ColumnSchema> buildColumns(BaseSession session, MappedSchema schema, ColumnSchema parent,
            List<IndexSchema> roots, int maxDepth, HashSet<String> columnSet) throws SqlException;

    /** Attaches the fields of the registered node that lie below this one. */
    public abstract void resolvePaths(IndexSchema registered);

    /** Attaches every child of the registered node. */
    public abstract void adoptChildren(IndexSchema registered) throws SqlException;

    /**
     * Places this field in the map: a nested field adds tables for itself to columns; the paths
     * of the columns it covers go into selectables.
     */
    public abstract void addColumns(BaseSession session, MappedSchema schema, ColumnSchema table, int depth,
            ArrayList<ColumnSchema> columns, HashSet<String> selectables);

    public void resolveColumn(BaseSession session, MappedSchema schema, ColumnSchema table, int depth,
            ArrayList<ColumnSchema> children, HashSet<String> knownFields) {
        // A plain pass-through, so a subclass changes how a column is resolved by overriding
        // addColumns.
        addColumns(session, schema, table, depth, children, knownFields);
    }

    /** Counts one sampled value of the native type code with the given length. */
    public void markColumn(int typeCode, int length) {
        // Example: if the code maps to slot 2 and slot 2 has counted 4 values, it has counted 5
        // after this call, and the size hint may widen its size.
        int index = mapTypeIndex(typeCode);
        ColumnSpec column = columns[index];
        if (column == null) {
            column = createColumn(index);
        }
        column.addCount();
        // The type code is narrowed to a byte before the hint, so only codes from -128 to 127 pass
        // through unchanged.
        applySizeHint((byte) typeCode, column, length);
    }

    public void setTypeAndSize(int typeCode, int length) {
        markColumn(typeCode, length);
    }

    public ColumnSpec columnAt(int index) {
        return columns[index];
    }

    /** The largest size any native type of the column showed. */
    public int getThreshold() {
        // The maximum starts at 0, so a column with no counted slot, or with only negative sizes,
        // gives 0. Slots of sizes 10, absent and 25 give 25.
        int threshold = 0;
        for (ColumnSpec column : columns) {
            if (column != null && column.size > threshold) {
                threshold = column.size;
            }
        }
        return threshold;
    }

    /** Records the flattened field name and names the column from it. */
    public void initialize(String fieldName, BaseSession session) {
        this.fieldName = fieldName;
        // The field name is stored before the alias is derived from it.
        setNameFor(fieldName, session);
    }

    /** Infers the types of this field and of the fields nested in it, once sampling is done. */
    public void bindSession(BaseSession session) {
        // The field's own type is set before its nested fields are refreshed.
        inferType(session);
        refreshChildren(session);
    }

    /** Sets the paths of this field and of the fields nested in it. */
    public void finishSetup(BaseSession session) {
        // Each child runs after its parent's path is set, recursing through the whole tree of
        // nested fields.
        updateQualifiedName(null);
        for (IndexSchema child : children) {
            child.finishSetup(session);
        }
    }

    /**
     * Takes over the source's description and statistics. A full link also takes its flattened
     * field name and its nested fields; a partial one keeps the field's own name, as a field copied
     * into an array's table is named within the element.
     */
    @Override
    public void linkTo(SchemaNode source, boolean copyAll) {
        // source must be an IndexSchema or the cast throws.
        IndexSchema from = (IndexSchema) source;
        alias = from.alias;
        parentName = from.getParentName();
        qualifiedName = from.qualifiedName;
        typeCode = from.typeCode;
        sqlType = from.sqlType;
        typeName = from.typeName;
        precision = from.precision;
        precisionObject = from.precisionObject;
        arraySeen = from.arraySeen;
        nullable = from.nullable;
        indexed = from.indexed;
        relationType = from.relationType;
        // The statistics are cleared, then each slot is copied with ColumnSpec.copy, so later
        // sampling on either column leaves the other's counts alone. The source must have at least
        // columnCount slots.
        clearColumns();
        for (int i = 0; i < columnCount; i++) {
            columns[i] = from.columns[i] == null ? null : from.columns[i].copy();
        }
        // The source's children are added as the same objects, skipping any already present, so
        // both columns then share those nested field nodes.
        if (copyAll) {
            fieldName = from.fieldName;
            for (IndexSchema child : from.children) {
                registerChild(child);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends IndexSchema> ArrayList<T> getChildren() {
        // Returns the live list through an unchecked cast. The caller picks the element type, and
        // a wrong choice fails only when an element is read.
        return (ArrayList<T>) children;
    }

    public ArrayList<IndexSchema> getMembers() {
        return children;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public void registerChild(IndexSchema child) {
        // contains uses equals, so a child equal to one already present is not added again.
        if (!children.contains(child)) {
            children.add(child);
        }
    }

    public void attach(IndexSchema child) {
        registerChild(child);
    }

    public void clearChildren() {
        children.clear();
    }

    public String getRawName() {
        return rawName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getPathPrefix() {
        return fieldName;
    }

    public String getDocumentPath() {
        return name;
    }

    public String getPath() {
        // Example: a field named "address.city" whose path was set to "orders.address.city"
        // reports the latter; before a path is set it reports "address.city".
        return qualifiedName == null ? name : qualifiedName;
    }

    public String getParentName() {
        IndexSchema parent = getParent();
        // A linked parent object wins over the stored name, which read takes from the parent
        // attribute.
        return parent == null ? parentName : parent.getName();
    }

    public int getTypeCode() {
        return typeCode;
    }

    public int getSqlType() {
        return sqlType;
    }

    public String getTypeName() {
        return typeName;
    }

    /** The native type name the map gives, or the one of the column's native type. */
    public String getDataTypeName() {
        if (dataTypeName != null) {
            return dataTypeName;
        }
        // Without a data type from the map, a typeCode whose slot was never filled gives null;
        // otherwise the slot's native type name is used.
        ColumnSpec column = columns[mapTypeIndex(typeCode)];
        return column == null ? null : column.getNativeType();
    }

    public boolean isNullable() {
        return nullable;
    }

    /**
     * setPrimaryKey, setUnique and setIndexName all write this same key flag, so the last call
     * decides it. isKey, isKeyColumn, isIdCandidate and isNullable all read it.
     */
    public void setPrimaryKey(boolean primaryKey) {
        nullable = primaryKey;
    }

    public boolean isKey() {
        return nullable;
    }

    public boolean isKeyColumn() {
        return nullable;
    }

    public void setUnique(boolean unique) {
        nullable = unique;
    }

    /** A key column is the candidate for the row id. */
    public boolean isIdCandidate() {
        return nullable;
    }

    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public void setIndexName(String indexName, boolean unique) {
        this.indexName = indexName;
        // The unique argument also overwrites the key flag.
        nullable = unique;
    }

    public void setIndexState(int indexState) {
        this.indexState = indexState;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setOptional(boolean optional) {
        this.required = !optional;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setNested(boolean nested) {
        this.nested = nested;
    }

    /** A hidden column is not shown to statements. */
    public boolean isQueryable() {
        // Only the hidden flag decides this; required and selectable do not.
        return !hidden;
    }

    /** A generated column has no field in the documents: the adapter computes its values. */
    public abstract boolean isGenerated();

    /** The path of the array whose elements are the rows of a generated column's table. */
    public abstract String getNormalBase();

    public boolean isComputed() {
        return isGenerated();
    }

    /** The array whose elements a computed column numbers: its table's rows are those elements. */
    public String getLabel() {
        return getNormalBase();
    }

    void setTable(ColumnSchema table) {
        this.table = table;
    }

    public Integer getSizeOverride() {
        return sizeOverride;
    }

    public Integer getDisplaySizeOverride() {
        return displaySizeOverride;
    }

    /** An outer relation keeps the rows of the parent that have no element here. */
    public void setOuter(boolean outer) {
        // A false argument resets the relation to inner, even after an earlier outer.
        relationType = outer ? RELATION_OUTER : RELATION_INNER;
    }

    public int getRelationType() {
        return relationType;
    }

    /**
     * An array whose elements are the rows of the table holding it: an outer-related column of a
     * table made from nested fields. In its collection's own table the array stays one value.
     */
    public boolean isNormalArray() {
        // All three conditions must hold. An outer column of a root table, or of no table yet, is
        // not a normal array; an outer column of a non-root table is.
        return relationType == RELATION_OUTER && null != table && !table.isRoot();
    }

    /** A normal array, or a field copied from within an element of one. */
    public boolean isArrayMember() {
        // nested is set by setNested or by the map's nested attribute.
        return isNormalArray() || nested;
    }

    /** An element of an array. */
    public boolean isArrayElement() {
        IndexSchema parent = getParent();
        // Decided by the parent's arraySeen flag, so a field without a parent is not an element.
        return parent != null && parent.arraySeen;
    }

    /** The key this column refers to: the table as "schema.table", and its column. */
    public void setSourcePath(String sourceName, String sourceKey) {
        // Example: a column referring to key "id" of table "shop.orders" stores "shop.orders" and
        // "id".
        this.sourceName = sourceName;
        this.sourceKey = sourceKey;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public String getRefTable() {
        return sourceName;
    }

    public String getRefColumn() {
        return sourceKey;
    }

    /**
     * getTableName returns the stored table path and getSchemaName the stored column, the same
     * values getRefTable and getRefColumn return.
     */
    public String getTableName() {
        return sourceName;
    }

    public String getSchemaName() {
        return sourceKey;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public Integer getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        // maxCount stays null until this is called; the getter then returns the stored value
        // boxed.
        this.maxCount = maxCount;
    }

    public int getNestedCount() {
        return nestedCount;
    }

    public void setNestedCount(int nestedCount) {
        this.nestedCount = nestedCount;
    }

    /**
     * Reads the column from its Column element. Without a native type code the map's SQL type
     * decides it.
     */
    void read(XMLStreamReader in) throws XMLStreamException {
        String mapped = in.getAttributeValue(null, "alias");
        // When the alias or field attribute is absent, the raw name is used for it.
        alias = mapped == null ? rawName : mapped;
        String field = in.getAttributeValue(null, "field");
        fieldName = field == null ? rawName : field;
        parentName = in.getAttributeValue(null, "parent");
        qualifiedName = in.getAttributeValue(null, "path");
        // sqlType is read first because the native type code defaults to nativeTypeFor of it. With
        // neither attribute present, the column maps as VARCHAR.
        sqlType = readIntAttribute(in, null, "sqlType", Types.VARCHAR);
        typeCode = readIntAttribute(in, null, "typeCode", nativeTypeFor(sqlType));
        typeName = in.getAttributeValue(null, "typeName");
        precision = readIntAttribute(in, null, "precision", 0);
        precisionObject = precision;
        dataTypeName = in.getAttributeValue(null, "dataType");
        sourceName = in.getAttributeValue(null, "refTable");
        sourceKey = in.getAttributeValue(null, "refColumn");
        // The primaryKey attribute sets the key flag.
        nullable = readBooleanAttribute(in, null, "primaryKey", false);
        indexed = readBooleanAttribute(in, null, "indexed", false);
        indexName = in.getAttributeValue(null, "indexName");
        hidden = readBooleanAttribute(in, null, "hidden", false);
        required = readBooleanAttribute(in, null, "required", true);
        selectable = readBooleanAttribute(in, null, "selectable", true);
        nested = readBooleanAttribute(in, null, "nested", false);
        arraySeen = readBooleanAttribute(in, null, "array", false);
        // The outer attribute picks the relation type; when it is absent the relation is inner.
        relationType = readBooleanAttribute(in, null, "outer", false) ? RELATION_OUTER : RELATION_INNER;
        // Absent size attributes leave the overrides null rather than 0.
        sizeOverride = readInteger(in, "size");
        displaySizeOverride = readInteger(in, "displaySize");
        readAttributes(in);
        // ColumnSchema.read's loop relies on skipElement moving the reader past this element.
        skipElement(in);
    }

    private Integer readInteger(XMLStreamReader in, String attribute) throws XMLStreamException {
        // Null when the attribute is absent; otherwise the value readIntAttribute gives, with 0 as
        // its default.
        return in.getAttributeValue(null, attribute) == null ? null : readIntAttribute(in, null, attribute, 0);
    }

    void write(IndentingXmlWriter out) throws XMLStreamException {
        // Written as an empty element, since read takes everything from attributes.
        out.emptyElement("Column");
        out.attribute("name", name);
        out.attribute("rawName", rawName);
        writeIf(out, "alias", alias);
        writeIf(out, "field", fieldName);
        // The parent name and data type go through their getters. A linked parent's name, or a
        // type name taken from the statistics, is therefore written and later read back as a plain
        // attribute.
        writeIf(out, "parent", getParentName());
        writeIf(out, "path", qualifiedName);
        // sqlType, typeCode and precision are always written, so read does not fall back to their
        // defaults for a column this method wrote.
        out.intAttribute("sqlType", sqlType);
        out.intAttribute("typeCode", typeCode);
        writeIf(out, "typeName", typeName);
        out.intAttribute("precision", precision);
        writeIf(out, "dataType", getDataTypeName());
        writeIf(out, "refTable", sourceName);
        writeIf(out, "refColumn", sourceKey);
        writeIf(out, "primaryKey", nullable, false);
        writeIf(out, "indexed", indexed, false);
        writeIf(out, "indexName", indexName);
        writeIf(out, "hidden", hidden, false);
        writeIf(out, "required", required, true);
        writeIf(out, "selectable", selectable, true);
        writeIf(out, "nested", nested, false);
        writeIf(out, "array", arraySeen, false);
        writeIf(out, "outer", relationType == RELATION_OUTER, false);
        // An override is written only when set, so read restores null when the attribute is
        // absent.
        if (sizeOverride != null) {
            out.intAttribute("size", sizeOverride);
        }
        if (displaySizeOverride != null) {
            out.intAttribute("displaySize", displaySizeOverride);
        }
        writeAttributes(out);
    }
}
