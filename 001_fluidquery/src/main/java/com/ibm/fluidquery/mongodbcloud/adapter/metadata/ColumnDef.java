/*
 * Describes one native column for the metadata tree: its owning DatabaseSchema, native type name
 * and index, sizes, flags and engine TypeInfo. Subclasses supply the embedding chain through
 * getParentColumn, isNormalArray and getLabel, and isNested, isRestricted and isRootColumn are
 * derived from that chain. The column round-trips through XML: write emits a Column element,
 * readXml reads the sizes and flags back, and copyFrom copies them from another ColumnDef.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

import com.ibm.fluidquery.mongodbcloud.sql.types.SqlTypes;
import com.ibm.fluidquery.mongodbcloud.sql.types.TypeInfo;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A native column: its native type name and index, its sizes, its engine type and its flags. A
 * column with an ordinal of 0 or more is part of the table's row key. A column with a parent
 * column is a field of an embedded document or array.
 */
public abstract class ColumnDef extends MetadataNode {

    /**
     * getTable, getDatabaseSchema, getSchema and getParent all return this same object.
     */
    protected final DatabaseSchema table;

    protected final String nativeName;

    protected int index;

    protected int displaySize;
    protected int precision;
    protected int scale;
    protected int maxLength;
    protected boolean nullable = true;
    protected boolean searchable;
    protected boolean computed;
    protected boolean hasQualifier;
    protected boolean idCandidate;
    /**
     * -1 means no place in the row key; isKeyColumn counts a column as a key part when ordinal is
     * 0 or above, or when keyColumn is set.
     */
    protected int ordinal = -1;
    protected boolean keyColumn;
    protected TypeInfo typeInfo;

    protected ColumnDef(DatabaseSchema table, String nativeName, int index) {
        this.table = table;
        this.nativeName = nativeName;
        this.index = index;
    }

    public DatabaseSchema getTable() {
        return table;
    }

    public DatabaseSchema getDatabaseSchema() {
        return table;
    }

    public DatabaseSchema getSchema() {
        return table;
    }

    public DatabaseSchema getParent() {
        return table;
    }

    public String getNativeName() {
        return nativeName;
    }

    public int getIndex() {
        return index;
    }

    /**
     * getLength, getDescribedLength and getSize all answer with displaySize; maxLength and
     * precision are kept separately.
     */
    public int getLength() {
        return displaySize;
    }

    /** The length values are held to when the session enforces described lengths. */
    public int getDescribedLength() {
        return displaySize;
    }

    public int getSize() {
        return displaySize;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public TypeInfo getColumnType() {
        return typeInfo;
    }

    public int getSqlType() {
        // typeInfo has no default, so this method and getTypeId throw NullPointerException until
        // typeInfo is set, for example by copyFrom.
        return typeInfo.sqlType;
    }

    public String getTypeName() {
        // The name comes from the SQL type code through SqlTypes, not from nativeName.
        return SqlTypes.typeName(getSqlType());
    }

    /** True when the source computes the function of the given code (71 to 75) on this column. */
    public boolean isTypeCodeSupported(int typeCode) {
        // This base always answers false; only an override can report support.
        return false;
    }

    public int getTypeId() {
        return typeInfo.typeId;
    }

    public boolean isComputed() {
        return computed;
    }

    public void setComputed(boolean computed) {
        this.computed = computed;
    }

    public boolean isKeyColumn() {
        return keyColumn || ordinal >= 0;
    }

    public boolean isRowIdColumn() {
        return isKeyColumn();
    }

    public String getDottedName() {
        // name is inherited and returned unchanged, with no path joined onto it.
        return name;
    }

    /** The column of the field this one is embedded in, or null for a field of the document itself. */
    public abstract ColumnDef getParentColumn();

    /** True for an array whose elements are the rows of this column's table. */
    public abstract boolean isNormalArray();

    /** The array whose elements a computed column numbers, or null. */
    public abstract String getLabel();

    /**
     * A nested column is read within the current element of an array its table iterates as rows,
     * or numbers those elements: it is selected through that array, not by its own path.
     */
    public boolean isNested() {
        // A labelled column is nested at once. Otherwise the loop climbs parent columns to the
        // document root: for column c with parent b and grandparent a, c is nested if b or a is a
        // normal array. A root column, having no parent, is nested only if it has a label.
        if (null != getLabel()) {
            return true;
        }
        for (ColumnDef parent = getParentColumn(); null != parent; parent = parent.getParentColumn()) {
            if (parent.isNormalArray()) {
                return true;
            }
        }
        return false;
    }

    public boolean isRootColumn() {
        return null == getParentColumn();
    }

    /** A nested column cannot be written or pushed as a whole. */
    public boolean isRestricted() {
        return isNested();
    }

    /** A computed column has no native field behind it. */
    public boolean isExcluded() {
        return computed;
    }

    /** Completes the column once its table is loaded. */
    public void initialize() {
        // A maxLength still 0 after construction or reading takes the display size, so displaySize
        // 40 gives maxLength 40, while a maxLength of 20 read from XML is kept.
        if (maxLength == 0) {
            maxLength = displaySize;
        }
    }

    @Override
    protected void copyFrom(MetaDatabaseBase that) {
        super.copyFrom(that);
        // Whatever super copies comes first. table, nativeName, index and keyColumn are not copied
        // and stay this column's own.
        if (that instanceof ColumnDef) {
            ColumnDef other = (ColumnDef) that;
            displaySize = other.displaySize;
            precision = other.precision;
            scale = other.scale;
            maxLength = other.maxLength;
            nullable = other.nullable;
            searchable = other.searchable;
            computed = other.computed;
            hasQualifier = other.hasQualifier;
            idCandidate = other.idCandidate;
            ordinal = other.ordinal;
            typeInfo = other.typeInfo;
        }
    }

    @Override
    protected void readXml(XMLStreamReader in) throws XMLStreamException {
        super.readXml(in);
        // Each read is given the field's current value as its fallback, so an attribute missing
        // from the XML leaves the field as it was.
        displaySize = readIntAttribute(in, null, "displaySize", displaySize);
        precision = readIntAttribute(in, null, "precision", precision);
        scale = readIntAttribute(in, null, "scale", scale);
        maxLength = readIntAttribute(in, null, "maxLength", maxLength);
        ordinal = readIntAttribute(in, null, "ordinal", ordinal);
        nullable = readBooleanAttribute(in, null, "nullable", nullable);
        searchable = readBooleanAttribute(in, null, "searchable", searchable);
        computed = readBooleanAttribute(in, null, "computed", computed);
    }

    void write(XMLStreamWriter out) throws XMLStreamException {
        // type and index are written here but not read back by readXml in this class.
        // hasQualifier, idCandidate, keyColumn and typeInfo are not written at all.
        out.writeEmptyElement("Column");
        out.writeAttribute("name", name);
        out.writeAttribute("type", nativeName);
        out.writeAttribute("index", Integer.toString(index));
        out.writeAttribute("displaySize", Integer.toString(displaySize));
        out.writeAttribute("precision", Integer.toString(precision));
        out.writeAttribute("scale", Integer.toString(scale));
        out.writeAttribute("maxLength", Integer.toString(maxLength));
        out.writeAttribute("ordinal", Integer.toString(ordinal));
        out.writeAttribute("nullable", Boolean.toString(nullable));
        out.writeAttribute("searchable", Boolean.toString(searchable));
        // computed is written only when true; reading a column without it keeps the field's
        // existing value.
        if (computed) {
            out.writeAttribute("computed", "true");
        }
        writeXml(out);
    }
}
