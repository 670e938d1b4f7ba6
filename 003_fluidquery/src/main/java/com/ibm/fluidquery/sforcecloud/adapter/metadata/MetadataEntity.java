/*
 * Holds one object of the data source as it is read back from the metadata cache. read walks the
 * object's XML element: it calls readAttributes, then builds columns through createField and links
 * through createRelationship. Subclasses can override those three methods to return their own
 * types. Links are kept in two lists. links holds the relationships defined by this object's
 * reference columns. childLinks holds the reverse links that MetadataLink.resolve adds to the
 * object being pointed at. All lookups scan the lists in order, and matching is by exact name or
 * by identity.
 */
package com.ibm.fluidquery.sforcecloud.adapter.metadata;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * An object of the data source as read back from the metadata cache: its columns and the links
 * (relationships) its reference columns define. Adapters subclass it, and its columns and links,
 * to read their own attributes.
 */
public class MetadataEntity {

    /**
     * The adapter that created the object; links use it to find their targets by name.
     */
    private final BaseMetadataAdapter factory;

    protected String name;

    private final ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();

    private final ArrayList<MetadataLink> links = new ArrayList<MetadataLink>();

    /**
     * Filled only through addChildLink when another object's link resolves to this one. It stays
     * empty until the links are resolved.
     */
    private final ArrayList<MetadataLink> childLinks = new ArrayList<MetadataLink>();

    protected MetadataEntity(BaseMetadataAdapter group) {
        this.factory = group;
    }

    public BaseMetadataAdapter getFactory() {
        return factory;
    }

    public String getName() {
        return name;
    }

    /** True when the name is a plain identifier (letters, digits, '_'), which name filters check. */
    public boolean isNameChecked() {
        // The name must start with a letter and continue with letters, digits or '_'. For example,
        // "Account_1" passes, while "1Acc", "My-Obj" and an empty or null name fail.
        if (name == null || name.length() == 0 || !Character.isLetter(name.charAt(0)))
            return false;
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_')
                return false;
        }
        return true;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public ColumnInfo getColumn(int i) {
        return columns.get(i);
    }

    /** The column of the given native name, or null. */
    public ColumnInfo getColumn(String columnName) {
        // The name match is exact and case-sensitive. With duplicate names, the first column read
        // wins.
        for (ColumnInfo column : columns)
            if (column.getName().equals(columnName))
                return column;
        return null;
    }

    public int getLinkCount() {
        return links.size();
    }

    public MetadataLink getLink(int i) {
        return links.get(i);
    }

    /** The link that the given reference column defines, or null. */
    public MetadataLink getRelationshipLink(ColumnInfo column) {
        // Matches by column identity, so the column must come from this object's own list.
        for (MetadataLink link : links)
            if (link.getColumn() == column)
                return link;
        return null;
    }

    /** The links of other objects that point at this one. */
    public int getChildLinkCount() {
        return childLinks.size();
    }

    public MetadataLink getChildLink(int i) {
        return childLinks.get(i);
    }

    /**
     * Package-private, so only link resolution in this package adds to childLinks.
     */
    void addChildLink(MetadataLink link) {
        childLinks.add(link);
    }

    protected ColumnInfo createField(int nodeType) {
        return new ColumnInfo(this, nodeType);
    }

    protected MetadataLink createRelationship(ColumnInfo field) {
        return new MetadataLink(this, field);
    }

    /** Reads the attributes of the object element; subclasses read theirs first, then call this. */
    protected void readAttributes(XMLStreamReader xmlReader) throws XMLStreamException {
        name = xmlReader.getAttributeValue(null, BaseMetadataAdapter.NAME);
    }

    protected static boolean readBooleanAttribute(XMLStreamReader xmlReader, String namespace, String attribute,
            boolean defaultValue) {
        String value = xmlReader.getAttributeValue(namespace, attribute);
        // A present value counts as true only if it is "true" in any case. Anything else, such as
        // "yes", reads as false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * Reads the object element at the reader's position up to its end: its attributes, then its
     * column and link elements in order. A link names its column, which must come before it.
     */
    void read(XMLStreamReader xmlReader) throws XMLStreamException {
        readAttributes(xmlReader);
        // nextTag skips whitespace and comments, and it returns END_ELEMENT at the object's
        // closing tag, which ends the loop. Any non-whitespace text between children makes nextTag
        // throw.
        while (xmlReader.nextTag() == XMLStreamConstants.START_ELEMENT) {
            String element = xmlReader.getLocalName();
            if (element.equals(BaseMetadataAdapter.COLUMN)) {
                String kind = xmlReader.getAttributeValue(null, BaseMetadataAdapter.KIND);
                // A missing kind becomes 0. A non-numeric kind raises NumberFormatException, not
                // XMLStreamException.
                ColumnInfo column = createField(kind == null ? 0 : Integer.parseInt(kind));
                column.readAttributes(xmlReader);
                columns.add(column);
            } else if (element.equals(BaseMetadataAdapter.LINK)) {
                // The link names its column by native name and is resolved against the columns
                // read so far. A link placed before its column therefore fails, because getColumn
                // returns null.
                ColumnInfo column = getColumn(xmlReader.getAttributeValue(null, BaseMetadataAdapter.COLUMN));
                if (column == null)
                    throw new XMLStreamException("Link to an unknown column in " + name, xmlReader.getLocation());
                MetadataLink link = createRelationship(column);
                link.readAttributes(xmlReader);
                links.add(link);
            } else
                throw new XMLStreamException("Unexpected element " + element, xmlReader.getLocation());
            // Moves the reader to the child's end tag so that the next nextTag sees the following
            // sibling. Text inside the child is skipped, but a nested element is rejected.
            while (xmlReader.next() != XMLStreamConstants.END_ELEMENT) {
                if (xmlReader.getEventType() == XMLStreamConstants.START_ELEMENT)
                    throw new XMLStreamException("Unexpected element " + xmlReader.getLocalName(),
                            xmlReader.getLocation());
            }
        }
    }
}
