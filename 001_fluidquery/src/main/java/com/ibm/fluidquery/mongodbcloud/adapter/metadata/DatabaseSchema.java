/*
 * Holds a native table's columns in native order, a name index over them, four access flags, and
 * lists of keys and foreign keys. A subclass supplies the concrete column type through newField.
 * read builds the columns from a Table element, write emits the same shape back, and finishLoad
 * initializes every column once loading is complete. findKey(ForeignKeyDef) pairs a foreign key
 * with the key on this table that mirrors it column for column.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A native table: its columns, what it allows (query, insert, update, delete), its keys and the
 * foreign keys that reach it. Keys are derived when the config rules are applied, so the native file
 * holds the columns alone.
 */
public abstract class DatabaseSchema extends MetadataNode {

    /**
     * The package this table belongs to; KeyDef.getReferencedTable resolves target table names
     * through it.
     */
    public final MetaDataRecord parent;

    /**
     * All four flags start true and change only when read finds the attribute or initFrom copies
     * another table's flags.
     */
    protected boolean queryable = true;
    protected boolean insertable = true;
    protected boolean updatable = true;
    protected boolean deletable = true;

    /**
     * fields keeps native order for index access while fieldsByName serves name lookups; setFields
     * and initFrom always rebuild both together so they stay in step.
     */
    private ColumnDef[] fields = new ColumnDef[0];

    private final HashMap<String, ColumnDef> fieldsByName = new HashMap<String, ColumnDef>();

    /**
     * Neither read nor initFrom touches these two lists; they start empty.
     */
    protected final ArrayList<KeyDef> keys = new ArrayList<KeyDef>();

    protected final ArrayList<ForeignKeyDef> foreignKeys = new ArrayList<ForeignKeyDef>();

    protected DatabaseSchema(MetaDataRecord parent) {
        this.parent = parent;
    }

    /** A column of the native type named, at the given native index. */
    protected abstract ColumnDef newField(String nativeName, int index);

    public ColumnDef createColumn(String columnName, int index) {
        // Passes a null native name, so the column gets its name only from the assignment that
        // follows.
        ColumnDef column = newField(null, index);
        column.name = columnName;
        return column;
    }

    public MetaDataRecord getRecord() {
        return parent;
    }

    public MetaDataRecord getSchema() {
        return getRecord();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public ColumnDef getField(int i) {
        return fields[i];
    }

    public ColumnDef findField(String fieldName) {
        return fieldsByName.get(fieldName);
    }

    public int getColumnCount() {
        return getFieldCount();
    }

    public ColumnDef getColumn(int i) {
        return getField(i);
    }

    public ColumnDef findColumn(String fieldName) {
        return findField(fieldName);
    }

    public ColumnDef getChild(int i) {
        return getField(i);
    }

    public ColumnDef getColumnByName(String fieldName) {
        return findField(fieldName);
    }

    public void setFields(ArrayList<? extends ColumnDef> list) {
        // With duplicate names both columns stay in the array, but the map keeps only the later
        // one, so findField returns the last.
        fields = list.toArray(new ColumnDef[list.size()]);
        fieldsByName.clear();
        for (ColumnDef field : fields) {
            fieldsByName.put(field.getName(), field);
        }
    }

    /** Gives the field the native index. */
    public void setFieldIndex(ColumnDef field, int index) {
        field.index = index;
    }

    /** Takes over the name, the access flags and the columns of the source table. */
    public void initFrom(DatabaseSchema source) {
        name = source.name;
        queryable = source.queryable;
        insertable = source.insertable;
        updatable = source.updatable;
        deletable = source.deletable;
        // The array clone is shallow: both tables share the same ColumnDef objects. Keys, foreign
        // keys and parent are not copied.
        fields = source.fields.clone();
        fieldsByName.clear();
        fieldsByName.putAll(source.fieldsByName);
    }

    public boolean isQueryable() {
        return queryable;
    }

    public boolean isInsertable() {
        return insertable;
    }

    public boolean isUpdatable() {
        return updatable;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public KeyDef findKey(String keyName) {
        for (KeyDef key : keys) {
            if (keyName.equals(key.getName())) {
                return key;
            }
        }
        return null;
    }

    /** The key of this table that the foreign key points back at: same tables, same column pairs. */
    public KeyDef findKey(ForeignKeyDef foreign) {
        // Example: a foreign key on table Orders with local column custId and target column id
        // matches a key here whose target table is Orders, with local column id and target column
        // custId. The pair counts must match and every pair must cross over this way.
        for (KeyDef key : keys) {
            if (foreign.getTable().getName().equals(key.getTargetTable())
                    && key.getColumnPairCount() == foreign.getColumnPairCount()) {
                boolean same = true;
                for (int i = 0; i < key.getColumnPairCount() && same; i++) {
                    same = key.getLocalColumn(i).getName().equals(foreign.getTargetColumn(i))
                            && foreign.getLocalColumn(i).getName().equals(key.getTargetColumn(i));
                }
                if (same) {
                    return key;
                }
            }
        }
        return null;
    }

    public int getKeyCount() {
        return keys.size();
    }

    public KeyDef getKey(int i) {
        return keys.get(i);
    }

    public ForeignKeyDef findForeignKey(String keyName) {
        for (ForeignKeyDef key : foreignKeys) {
            if (keyName.equals(key.getName())) {
                return key;
            }
        }
        return null;
    }

    public int getForeignKeyCount() {
        return foreignKeys.size();
    }

    public ForeignKeyDef getForeignKey(int i) {
        return foreignKeys.get(i);
    }

    /** Reads the Table element the reader stands on, with its columns, up to its end tag. */
    protected void read(XMLStreamReader in) throws XMLStreamException {
        // readXml sets the name first; each access flag defaults to true when its attribute is
        // absent.
        readXml(in);
        queryable = readBooleanAttribute(in, null, "queryable", true);
        insertable = readBooleanAttribute(in, null, "insertable", true);
        updatable = readBooleanAttribute(in, null, "updatable", true);
        deletable = readBooleanAttribute(in, null, "deletable", true);
        ArrayList<ColumnDef> list = new ArrayList<ColumnDef>();
        int event = in.next();
        // Text, whitespace and comment events are skipped. The loop stops at the Table end tag,
        // which leaves the reader there for the caller.
        while (event != XMLStreamReader.END_ELEMENT) {
            if (event == XMLStreamReader.START_ELEMENT) {
                expectStart(in, "Column");
                // A Column without an index attribute takes its position among the columns read so
                // far, so a third column without one gets index 2.
                ColumnDef column = newField(in.getAttributeValue(null, "type"),
                        readIntAttribute(in, null, "index", list.size()));
                column.readXml(in);
                // Moves past the Column end tag, including any child elements, so the next call to
                // next reaches the following sibling.
                skipElement(in);
                list.add(column);
            }
            event = in.next();
        }
        setFields(list);
    }

    protected void write(XMLStreamWriter out) throws XMLStreamException {
        out.writeStartElement("Table");
        out.writeAttribute("name", name);
        // All four flags are written even when true, so the file states them explicitly.
        out.writeAttribute("queryable", Boolean.toString(queryable));
        out.writeAttribute("insertable", Boolean.toString(insertable));
        out.writeAttribute("updatable", Boolean.toString(updatable));
        out.writeAttribute("deletable", Boolean.toString(deletable));
        // Subclass attributes go here, after the flags and before any Column child, since a StAX
        // writer accepts attributes only before the first child element.
        writeXml(out);
        for (ColumnDef column : fields) {
            column.write(out);
        }
        out.writeEndElement();
    }

    void finishLoad() {
        // Package-private; MetaDataRecord.finishLoad calls this for each of its tables.
        for (ColumnDef column : fields) {
            column.initialize();
        }
    }
}
