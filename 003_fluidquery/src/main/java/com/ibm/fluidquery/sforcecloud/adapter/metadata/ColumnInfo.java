/*
 * Holds one native column of an object, read from the attributes of a column element in the
 * metadata cache. The owning MetadataEntity creates it through createField with the element's kind
 * and then calls readAttributes, which sets every field from the XML. An absent attribute leaves a
 * default: VARCHAR for the type, 0 for the sizes, true for nullable, false for the other flags,
 * and null for the names and the default value. Every other member only reports these fields,
 * except getDisplaySize, which works out a width from the JDBC type.
 */
package com.ibm.fluidquery.sforcecloud.adapter.metadata;

import java.sql.Types;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A column of an object as read back from the metadata cache: its native name and type name, the
 * JDBC type it maps to, its sizes and its flags.
 */
public class ColumnInfo implements ColumnSpec {

    /**
     * The object that owns the column; it is fixed when the column is created.
     */
    private final MetadataEntity table;

    /**
     * The kind from the element's kind attribute; it is 0 when the attribute is absent.
     */
    private final int kind;

    private String name;
    private String typeName;
    /**
     * VARCHAR until readAttributes runs, which resets it to VARCHAR when the attribute is missing.
     */
    private int dataType = Types.VARCHAR;
    private int length;
    private int precision;
    private int scale;
    private boolean nullable = true;
    private boolean unique;
    private boolean externalId;
    private boolean lookup;
    private String defaultValue;

    protected ColumnInfo(MetadataEntity table, int nodeType) {
        this.table = table;
        this.kind = nodeType;
    }

    /**
     * Overwrites every field, so calling it again on another element replaces the values rather
     * than merging them.
     */
    protected void readAttributes(XMLStreamReader xmlReader) throws XMLStreamException {
        name = xmlReader.getAttributeValue(null, BaseMetadataAdapter.NAME);
        typeName = xmlReader.getAttributeValue(null, BaseMetadataAdapter.TYPE);
        dataType = readInt(xmlReader, BaseMetadataAdapter.DATA_TYPE, Types.VARCHAR);
        length = readInt(xmlReader, BaseMetadataAdapter.LENGTH, 0);
        precision = readInt(xmlReader, BaseMetadataAdapter.PRECISION, 0);
        scale = readInt(xmlReader, BaseMetadataAdapter.SCALE, 0);
        nullable = MetadataEntity.readBooleanAttribute(xmlReader, null, BaseMetadataAdapter.NULLABLE, true);
        unique = MetadataEntity.readBooleanAttribute(xmlReader, null, BaseMetadataAdapter.UNIQUE, false);
        externalId = MetadataEntity.readBooleanAttribute(xmlReader, null, BaseMetadataAdapter.EXTERNAL_ID, false);
        lookup = MetadataEntity.readBooleanAttribute(xmlReader, null, BaseMetadataAdapter.LOOKUP, false);
        defaultValue = xmlReader.getAttributeValue(null, BaseMetadataAdapter.DEFAULT);
    }

    /**
     * A missing attribute gives the default. A value that is present but not a whole number, for
     * example "12a", raises an XMLStreamException that carries the reader's location instead of a
     * NumberFormatException.
     */
    private static int readInt(XMLStreamReader xmlReader, String attribute, int defaultValue)
            throws XMLStreamException {
        String value = xmlReader.getAttributeValue(null, attribute);
        if (value == null)
            return defaultValue;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new XMLStreamException("Bad " + attribute + " value: " + value, xmlReader.getLocation());
        }
    }

    /**
     * Delegates, so subclasses of ColumnInfo read flags the same way MetadataEntity does: a
     * missing attribute gives the default.
     */
    protected static boolean readBooleanAttribute(XMLStreamReader xmlReader, String namespace, String attribute,
            boolean defaultValue) {
        return MetadataEntity.readBooleanAttribute(xmlReader, namespace, attribute, defaultValue);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public MetadataEntity getTable() {
        return table;
    }

    /** The node type the cache gave the column (its kind of column). */
    public int getKind() {
        return kind;
    }

    /** The native type name as the cache holds it. */
    public String getTypeName() {
        return typeName;
    }

    /** The JDBC type (java.sql.Types) of the column's values. */
    public int getDataType() {
        return dataType;
    }

    /** The type code the metadata adapter indexes its type tables with; the JDBC type by default. */
    public int getTypeCode() {
        // Subclasses may override it; here it equals getDataType.
        return dataType;
    }

    public int getLength() {
        return length;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    /** The digits after the decimal point. */
    public int getDigits() {
        // The same value as getScale.
        return scale;
    }

    /** The characters needed to show any value of the column. */
    public int getDisplaySize() {
        // Fixed types use the width of their longest text form. For example, 11 fits
        // "-2147483648", 10 fits yyyy-mm-dd and 23 fits yyyy-mm-dd hh:mm:ss.fff. Any type not
        // listed uses length.
        switch (dataType) {
        case Types.BOOLEAN:
        case Types.BIT:
            // Five characters fit "false".
            return 5;
        case Types.INTEGER:
            return 11;
        case Types.BIGINT:
            return 20;
        case Types.DOUBLE:
            return 24;
        case Types.DECIMAL:
        case Types.NUMERIC:
            // Adds 2 for a sign and a decimal point, and uses 18 digits when no precision was
            // read. For example, precision 10 gives 12, and precision 0 gives 20.
            return (precision == 0 ? 18 : precision) + 2;
        case Types.DATE:
            return 10;
        case Types.TIME:
            return 8;
        case Types.TIMESTAMP:
            return 23;
        default:
            // VARCHAR and other types fall back to the length read from the cache, which is 0 if
            // none was given.
            return length;
        }
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isExternalId() {
        return externalId;
    }

    /** True for a reference column whose parent may be absent (a lookup rather than a master). */
    public boolean isLookup() {
        return lookup;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
