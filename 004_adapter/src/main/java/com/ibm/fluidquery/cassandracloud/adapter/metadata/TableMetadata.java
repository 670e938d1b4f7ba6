/*
 * Holds one table's ordered columns and its parent and child relationships, and streams them to
 * and from a Table XML element. The columns live in an array that setColumns rebuilds from a list,
 * so lookups by position or name read a fixed snapshot. write emits the name attribute, any
 * subclass attributes, then columns, parent relationships and child relationships in that order.
 * read expects the reader to be on a Table start tag and sorts the child elements into columns and
 * relationships.
 */
package com.ibm.fluidquery.cassandracloud.adapter.metadata;

import com.ibm.fluidquery.cassandracloud.sql.SqlException;
import com.ibm.fluidquery.cassandracloud.sql.error.SqlErrors;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * One table of a schema: its columns in order and its relationships to parent and child tables.
 */
public abstract class TableMetadata {

    protected String name;
    protected SchemaMetadata schema;
    protected ArrayList<ParentRelationship> parentRelationships = new ArrayList<ParentRelationship>();
    protected ArrayList<ChildRelationship> childRelationships = new ArrayList<ChildRelationship>();
    /**
     * Starts empty, so a table with no columns reports a count of 0 rather than failing.
     */
    private ColumnMetadata[] columns = new ColumnMetadata[0];

    protected TableMetadata(SchemaMetadata schema) {
        this.schema = schema;
    }

    /** A table not yet placed in a schema. */
    protected TableMetadata() {
    }

    protected abstract ColumnMetadata createColumn(String dataTypeName, int ordinal);

    public abstract String getCatalogName();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SchemaMetadata getSchema() {
        return schema;
    }

    /**
     * Goes through the schema, so it needs a table that was built with one; the no-argument
     * constructor leaves schema null.
     */
    public Metadata getMetadata() {
        return schema.getMetadata();
    }

    public void setColumns(ArrayList<ColumnMetadata> list) {
        // Copies the list into a new array, so later changes to the list do not reach the table
        // until setColumns is called again.
        columns = list.toArray(new ColumnMetadata[list.size()]);
    }

    /**
     * Returns the array itself, not a copy, so writing into it changes the table's columns.
     */
    public ColumnMetadata[] getColumnMetadata() {
        return columns;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public ColumnMetadata getColumn(int index) {
        return columns[index];
    }

    /**
     * Compares names exactly and returns the first match, so with duplicate names the earlier
     * column wins; a missing name raises error 421, which SqlErrors turns into state 42S22 with
     * the message "Column not found: " and the name.
     */
    public int indexOfColumn(String columnName) throws SqlException {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equals(columnName)) {
                return i;
            }
        }
        throw SqlErrors.create(421, columnName);
    }

    public ParentRelationship findParentRelationship(String relationName) {
        return find(parentRelationships, relationName);
    }

    public ChildRelationship findChildRelationship(String relationName) {
        return find(childRelationships, relationName);
    }

    /**
     * Shared by both lookups because a ChildRelationship is a ParentRelationship; it returns the
     * first relation with that exact name, or null when there is none.
     */
    private static <R extends ParentRelationship> R find(ArrayList<R> list, String relationName) {
        for (R relation : list) {
            if (relation.getName().equals(relationName)) {
                return relation;
            }
        }
        return null;
    }

    public ParentRelationship getRelation(int index) {
        return parentRelationships.get(index);
    }

    public ArrayList<ChildRelationship> getChildRelationships() {
        return childRelationships;
    }

    protected void writeAttributes(XMLStreamWriter writer) throws XMLStreamException {
    }

    /**
     * Reads only the name, while write emits name itself; a subclass that overrides this must
     * still set name.
     */
    protected void readAttributes(XMLStreamReader reader) throws XMLStreamException {
        name = reader.getAttributeValue(null, "name");
    }

    void write(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("Table");
        writer.writeAttribute("name", name);
        writeAttributes(writer);
        for (ColumnMetadata column : columns) {
            column.write(writer);
        }
        for (ParentRelationship relation : parentRelationships) {
            relation.write(writer);
        }
        for (ChildRelationship relation : childRelationships) {
            relation.write(writer);
        }
        writer.writeEndElement();
    }

    void read(XMLStreamReader reader) throws XMLStreamException {
        ColumnMetadata.expectElement(reader, "Table");
        readAttributes(reader);
        ArrayList<ColumnMetadata> list = new ArrayList<ColumnMetadata>();
        // nextTag yields START_ELEMENT for each child and END_ELEMENT at the closing Table tag,
        // which ends the loop; each child reader must leave the reader where the next nextTag can
        // continue.
        while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
            if ("Column".equals(reader.getLocalName())) {
                // A Column without an ordinal attribute takes its position in the list, so the
                // third such column gets ordinal 2.
                ColumnMetadata column = createColumn(reader.getAttributeValue(null, "type"),
                        ColumnMetadata.getIntAttribute(reader, null, "ordinal", list.size()));
                column.read(reader);
                list.add(column);
            } else {
                // Publishes the columns read so far before a relationship is read, because
                // ParentRelationship.read receives this table and may look at its columns.
                setColumns(list);
                ParentRelationship relation = ParentRelationship.read(this, reader);
                if (relation instanceof ChildRelationship) {
                    childRelationships.add((ChildRelationship) relation);
                } else {
                    parentRelationships.add(relation);
                }
            }
        }
        // Needed for a table that has columns but no relationships, where the loop never reached
        // the earlier call.
        setColumns(list);
    }
}
