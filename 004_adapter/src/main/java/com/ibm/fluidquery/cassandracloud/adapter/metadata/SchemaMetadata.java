/*
 * Holds a schema's tables and writes each of them inside one Schema element; read rebuilds them
 * through createTable, and each table reads its own body. name and generate are the only base
 * attributes, and subclasses add more through the hooks.
 */
package com.ibm.fluidquery.cassandracloud.adapter.metadata;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * One schema of the model and its tables. generate marks the schema of the session itself.
 */
public abstract class SchemaMetadata {

    protected String name;
    protected final Metadata metadata;
    protected boolean generate;
    private ArrayList<TableMetadata> tables = new ArrayList<TableMetadata>();

    protected SchemaMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public String getName() {
        return name;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public boolean isGenerated() {
        return generate;
    }

    public void setTables(ArrayList<TableMetadata> tables) {
        // Keeps the given list itself, so later changes to that list show in this schema.
        this.tables = tables;
    }

    public ArrayList<TableMetadata> getTables() {
        return tables;
    }

    public TableMetadata getTable(String tableName) {
        for (TableMetadata table : tables) {
            // Exact, case-sensitive match that returns null when absent;
            // ParentRelationship.getTarget relies on this lookup.
            if (table.getName().equals(tableName)) {
                return table;
            }
        }
        return null;
    }

    protected abstract TableMetadata createTable();

    protected void writeAttributes(XMLStreamWriter writer) throws XMLStreamException {
    }

    protected void readAttributes(XMLStreamReader reader) throws XMLStreamException {
        name = reader.getAttributeValue(null, "name");
        // A missing generate attribute reads as false.
        generate = Boolean.parseBoolean(reader.getAttributeValue(null, "generate"));
    }

    void write(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("Schema");
        writer.writeAttribute("name", name);
        writer.writeAttribute("generate", Boolean.toString(generate));
        writeAttributes(writer);
        for (TableMetadata table : tables) {
            table.write(writer);
        }
        writer.writeEndElement();
    }

    void read(XMLStreamReader reader) throws XMLStreamException {
        ColumnMetadata.expectElement(reader, "Schema");
        readAttributes(reader);
        ArrayList<TableMetadata> list = new ArrayList<TableMetadata>();
        // Each start tag begins a table until the Schema end tag. The tables are replaced only
        // after all of them are read, so a failure keeps the old list.
        while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
            TableMetadata table = createTable();
            table.read(reader);
            list.add(table);
        }
        tables = list;
    }
}
