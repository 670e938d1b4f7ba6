/*
 * Models a package of native tables as an array in file order plus a name index, with the concrete
 * table type supplied by a subclass through createObject. readFrom builds the tables from a
 * Package element and writeTo emits the same shape back. finishLoad then completes every table's
 * columns, and KeyDef resolves target tables through findObject.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;

/** A package of the native metadata (a source database) and its tables. */
public abstract class MetaDataRecord extends MetadataNode {

    public final NativeMetadata parent;

    public boolean modifiable = true;

    /**
     * Defaults to true, is read from an optional attribute, and is written only when false, so a
     * write then read keeps its value.
     */
    public boolean exposed = true;

    private DatabaseSchema[] objects = new DatabaseSchema[0];

    private final HashMap<String, DatabaseSchema> objectsByName = new HashMap<String, DatabaseSchema>();

    /**
     * Created on first use by getRootTable and never added to objects, so findObject, writeTo and
     * finishLoad do not see it.
     */
    private DatabaseSchema rootTable;

    protected MetaDataRecord(NativeMetadata parent) {
        this.parent = parent;
    }

    protected abstract DatabaseSchema createObject();

    /** The table that describes the fields of the native metadata itself. */
    public DatabaseSchema getRootTable() {
        if (rootTable == null) {
            rootTable = createObject();
        }
        return rootTable;
    }

    public int getTableCount() {
        return objects.length;
    }

    public DatabaseSchema getTable(int i) {
        return objects[i];
    }

    public int getObjectCount() {
        return getTableCount();
    }

    public DatabaseSchema getObject(int i) {
        return getTable(i);
    }

    public DatabaseSchema findObject(String tableName) {
        return objectsByName.get(tableName);
    }

    /**
     * With duplicate table names the array keeps both, but findObject returns the later one.
     */
    public void setObjects(ArrayList<DatabaseSchema> list) {
        objects = list.toArray(new DatabaseSchema[list.size()]);
        objectsByName.clear();
        for (DatabaseSchema object : objects) {
            objectsByName.put(object.getName(), object);
        }
    }

    /** Reads the Package element the reader stands on, with its tables, up to its end tag. */
    public void readFrom(XMLStreamReader in) throws XMLStreamException {
        readXml(in);
        exposed = readBooleanAttribute(in, null, "exposed", true);
        ArrayList<DatabaseSchema> list = new ArrayList<DatabaseSchema>();
        int event = in.next();
        while (event != XMLStreamReader.END_ELEMENT) {
            if (event == XMLStreamReader.START_ELEMENT) {
                // Every child element must be a Table, or reading fails. table.read leaves the
                // reader on the Table end tag, so the next call to next moves to the following
                // sibling.
                expectStart(in, "Table");
                DatabaseSchema table = createObject();
                table.read(in);
                list.add(table);
            }
            event = in.next();
        }
        setObjects(list);
    }

    public void writeTo(XMLStreamWriter out) throws XMLStreamException {
        out.writeStartElement("Package");
        out.writeAttribute("name", name);
        if (!exposed) {
            out.writeAttribute("exposed", "false");
        }
        writeXml(out);
        for (DatabaseSchema table : objects) {
            table.write(out);
        }
        out.writeEndElement();
    }

    /** Completes the tables once the whole file (and the config rules) are in. */
    public void finishLoad() {
        for (DatabaseSchema table : objects) {
            table.finishLoad();
        }
    }
}
