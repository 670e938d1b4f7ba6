/*
 * Holds a column's attributes and saves them as one Column element, then reads them back in the
 * same order. read fills the attributes, calls refresh so that a subclass can derive values that
 * depend on the type, and then consumes an optional nested element through readOptions. Subclasses
 * supply the type number and extend the hooks writeAttributes, readAttributes and readOptions.
 * Missing numbers fall back to defaults and missing flags to false, so a sparse element still
 * yields a column.
 */
package com.ibm.fluidquery.cassandracloud.adapter.metadata;

import com.ibm.fluidquery.cassandracloud.sql.types.TypeKind;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * One column of a table: its name, type and the SQL attributes published for it. keyPosition is
 * its place in the primary key, or -1.
 */
public abstract class ColumnMetadata {

    protected String name;
    protected final TableMetadata table;
    /**
     * Set only by the constructor; readAttributes does not read the written type or ordinal
     * attributes back, so whoever creates the column must pass them in.
     */
    protected final String dataTypeName;
    protected final int ordinal;
    protected int scale;
    protected boolean nullable;
    protected boolean writable;
    protected boolean autoIncrement;
    protected boolean currency;
    protected boolean signed;
    protected boolean caseSensitive;
    protected int nativeScale;
    protected int displaySize;
    protected int indexFlags;
    protected TypeKind typeKind;
    protected String internalTypeName;
    /**
     * -1 marks a column outside the primary key; it is also the default when the attribute is
     * missing.
     */
    protected int keyPosition = -1;

    protected ColumnMetadata(TableMetadata table, String dataTypeName, int ordinal) {
        this.table = table;
        this.dataTypeName = dataTypeName;
        this.ordinal = ordinal;
    }

    /** The driver's type number of the column, its place in the driver's type catalogue. */
    public abstract int getSqlType();

    public String getName() {
        return name;
    }

    public TableMetadata getTable() {
        return table;
    }

    public String getDataTypeName() {
        return dataTypeName;
    }

    public String getInternalTypeName() {
        return internalTypeName;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public int getKeyPosition() {
        return keyPosition;
    }

    public void setKeyPosition(int keyPosition) {
        this.keyPosition = keyPosition;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isWritable() {
        return writable;
    }

    public int getIndexFlags() {
        return indexFlags;
    }

    public int getDisplaySize() {
        return displaySize;
    }

    public int getColumnIndex() {
        return getSqlType();
    }

    public int getPrecisionValue() {
        // Without a TypeKind the precision is 0, and that is also what computeDisplaySize returns
        // by default.
        return typeKind == null ? 0 : typeKind.getPrecision();
    }

    public int getScaleValue() {
        return scale;
    }

    public Integer getLength() {
        return scale;
    }

    protected int computeDisplaySize() {
        return getPrecisionValue();
    }

    /** Derives what depends on the type after the column was read back. */
    protected void refresh() {
    }

    protected void writeAttributes(XMLStreamWriter writer) throws XMLStreamException {
    }

    protected void readAttributes(XMLStreamReader reader) throws XMLStreamException {
        name = reader.getAttributeValue(null, "name");
        keyPosition = getIntAttribute(reader, null, "keyPosition", -1);
        scale = getIntAttribute(reader, null, "scale", 0);
        nativeScale = getIntAttribute(reader, null, "nativeScale", 0);
        displaySize = getIntAttribute(reader, null, "displaySize", 0);
        indexFlags = getIntAttribute(reader, null, "indexFlags", 0);
        // Boolean.parseBoolean gives false for a missing attribute, so absent flags read as false.
        nullable = Boolean.parseBoolean(reader.getAttributeValue(null, "nullable"));
        writable = Boolean.parseBoolean(reader.getAttributeValue(null, "writable"));
        signed = Boolean.parseBoolean(reader.getAttributeValue(null, "signed"));
        caseSensitive = Boolean.parseBoolean(reader.getAttributeValue(null, "caseSensitive"));
    }

    /** Reads an Options element; the base keeps none and skips it. */
    protected void readOptions(XMLStreamReader reader) throws XMLStreamException {
        // Starts at 1 because the reader is on the Options start tag; for <Options><A/></Options>
        // the depth goes 2, 1, 0, and the loop stops on the closing Options tag.
        int depth = 1;
        while (depth > 0) {
            int ev = reader.next();
            depth += ev == XMLStreamConstants.START_ELEMENT ? 1 : ev == XMLStreamConstants.END_ELEMENT ? -1 : 0;
        }
    }

    void write(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("Column");
        writer.writeAttribute("name", name);
        writer.writeAttribute("type", dataTypeName);
        writer.writeAttribute("ordinal", Integer.toString(ordinal));
        writer.writeAttribute("keyPosition", Integer.toString(keyPosition));
        writer.writeAttribute("scale", Integer.toString(scale));
        writer.writeAttribute("nativeScale", Integer.toString(nativeScale));
        writer.writeAttribute("displaySize", Integer.toString(displaySize));
        writer.writeAttribute("indexFlags", Integer.toString(indexFlags));
        writer.writeAttribute("nullable", Boolean.toString(nullable));
        writer.writeAttribute("writable", Boolean.toString(writable));
        writer.writeAttribute("signed", Boolean.toString(signed));
        writer.writeAttribute("caseSensitive", Boolean.toString(caseSensitive));
        // Subclass attributes follow the base ones inside the same Column element.
        writeAttributes(writer);
        writer.writeEndElement();
    }

    void read(XMLStreamReader reader) throws XMLStreamException {
        readAttributes(reader);
        // refresh runs after every base attribute is set and before any nested element is read.
        refresh();
        // The next tag is either a nested element or the Column end tag; after readOptions,
        // nextTag moves on to that end tag, so the reader always finishes on the Column's end.
        if (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
            readOptions(reader);
            reader.nextTag();
        }
    }

    protected static void expectElement(XMLStreamReader reader, String localName) throws XMLStreamException {
        // Fails unless the reader sits on a start tag with that local name; the namespace is not
        // checked.
        if (!reader.isStartElement() || !localName.equals(reader.getLocalName())) {
            throw new XMLStreamException("Expected element " + localName, reader.getLocation());
        }
    }

    protected static int getIntAttribute(XMLStreamReader reader, String namespace, String attribute, int defaultValue)
            throws XMLStreamException {
        String value = reader.getAttributeValue(namespace, attribute);
        // An absent attribute gives the default, but a present value such as "x" is not defaulted
        // and fails with the reader's location.
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new XMLStreamException("Invalid value of " + attribute + ": " + value, reader.getLocation());
        }
    }
}
