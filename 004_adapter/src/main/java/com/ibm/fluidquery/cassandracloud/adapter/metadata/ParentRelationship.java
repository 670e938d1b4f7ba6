/*
 * Holds a relationship as two parallel arrays of fixed length, owner columns and target field
 * names, and links the owner to a table named in its schema. write saves it as a Relationship
 * element with one Field per pair. read parses such an element and builds a ChildRelationship or a
 * ParentRelationship according to the child flag. fill then resolves the field names back to the
 * owner's column objects, so the owner's columns must be read first.
 */
package com.ibm.fluidquery.cassandracloud.adapter.metadata;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A relationship of a table to another table of its schema: column i of the owner matches field i
 * of the target.
 */
public class ParentRelationship {

    protected final TableMetadata owner;
    private String name;
    private String targetObject;
    private boolean child;
    private boolean valid;
    /**
     * Index i here pairs with index i of targetFields; both lengths are fixed at construction.
     */
    private final ColumnMetadata[] columns;
    private final String[] targetFields;

    public ParentRelationship(TableMetadata owner, int columnCount) {
        this.owner = owner;
        this.columns = new ColumnMetadata[columnCount];
        this.targetFields = new String[columnCount];
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTargetObject() {
        return targetObject;
    }

    public void setTargetObject(String targetObject) {
        this.targetObject = targetObject;
    }

    public boolean isChild() {
        return child;
    }

    public void setChild(boolean child) {
        this.child = child;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public ColumnMetadata getColumn(int index) {
        return columns[index];
    }

    public void setColumn(int index, ColumnMetadata column) {
        columns[index] = column;
    }

    public String getTargetField(int index) {
        return targetFields[index];
    }

    public void setTargetField(int index, String field) {
        targetFields[index] = field;
    }

    /** The target table, found by name in the owner's schema. */
    public TableMetadata getTarget() {
        // Looked up by exact name on each call; null when the schema has no table of that name.
        return owner.getSchema().getTable(targetObject);
    }

    void write(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("Relationship");
        writer.writeAttribute("name", name);
        writer.writeAttribute("target", targetObject);
        writer.writeAttribute("child", Boolean.toString(child));
        writer.writeAttribute("valid", Boolean.toString(valid));
        for (int i = 0; i < columns.length; i++) {
            writer.writeEmptyElement("Field");
            // Every column slot must be filled before writing, because the column's name is taken
            // from it.
            writer.writeAttribute("column", columns[i].getName());
            writer.writeAttribute("target", targetFields[i]);
        }
        writer.writeEndElement();
    }

    /** Reads a Relationship element of a table whose columns are already read. */
    static ParentRelationship read(TableMetadata owner, XMLStreamReader reader) throws XMLStreamException {
        ColumnMetadata.expectElement(reader, "Relationship");
        String name = reader.getAttributeValue(null, "name");
        String target = reader.getAttributeValue(null, "target");
        boolean child = Boolean.parseBoolean(reader.getAttributeValue(null, "child"));
        boolean valid = Boolean.parseBoolean(reader.getAttributeValue(null, "valid"));
        ArrayList<String[]> fields = new ArrayList<String[]>();
        // Each start tag is a Field, and the second nextTag moves to that field's end tag; the
        // loop stops on the Relationship end tag. Two Field elements therefore give arrays of
        // length 2.
        while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
            fields.add(new String[] {reader.getAttributeValue(null, "column"), reader.getAttributeValue(null, "target")});
            reader.nextTag();
        }
        // The child flag selects the class, so a child relationship comes back as a
        // ChildRelationship.
        return child ? new ChildRelationship(owner, fields.size()).fill(name, target, valid, fields)
                : new ParentRelationship(owner, fields.size()).fill(name, target, valid, fields);
    }

    ParentRelationship fill(String relationName, String target, boolean isValid, ArrayList<String[]> fields) {
        name = relationName;
        targetObject = target;
        valid = isValid;
        for (int i = 0; i < fields.size(); i++) {
            ColumnMetadata[] all = owner.getColumnMetadata();
            for (ColumnMetadata column : all) {
                // Matches names exactly: if no column matches, the slot stays null, and if names
                // repeat, the last match wins.
                if (column.getName().equals(fields.get(i)[0])) {
                    columns[i] = column;
                }
            }
            targetFields[i] = fields.get(i)[1];
        }
        return this;
    }
}
