/*
 * Holds one table of the schema map and its column list. The list is filled lazily from the owning
 * ColumnDefinition, or replaced as a whole when read from a Table element; after that the source
 * is not asked again. Adding or reading a column sets the column's table back-reference, which
 * IndexSchema needs to decide whether it is a normal array. expandChildren and resolveReferences
 * hand each column to IndexSchema.resolveColumn, which collects the tables built for nested
 * fields. read and write map each flag to an XML attribute with the same defaults.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.schematool;

import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;
import com.ibm.fluidquery.mongodbcloud.adapter.DatabaseAdapter;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.IndentingXmlWriter;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.error.ErrorCodes;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * A table (collection) of a schema in the schema map. Its columns are listed from the source on
 * first use, or read from the map. The name is the native collection; the alias the SQL name. A
 * root table is a collection itself, others are made from its nested fields. A partial table only
 * adjusts the columns of the native table of the same name; any other table defines one of its own.
 */
public class ColumnSchema extends SchemaItem {

    private final MappedSchema schema;

    private final ColumnDefinition owner;

    /**
     * Fixed at construction. Only a mandatory table expands its fields in expandChildren.
     */
    private final boolean mandatory;

    /**
     * Null until the columns are first listed or read; getColumns fills it.
     */
    private ArrayList<IndexSchema> columns;

    private boolean active = true;

    private boolean partial;

    private boolean root = true;

    private boolean inline = true;

    private boolean multiple = true;

    private boolean optional = true;

    private boolean nested;

    public ColumnSchema(String name, MappedSchema schema, ColumnDefinition owner, boolean mandatory) {
        super(name, name);
        this.schema = schema;
        this.owner = owner;
        this.mandatory = mandatory;
    }

    public String getDatabaseName() {
        return schema.getName();
    }

    /** The columns, listed from the source on first use. */
    public ArrayList<IndexSchema> getColumns() throws SqlException {
        if (columns == null) {
            // Without an owner there is nothing to list, so the table starts empty. With an owner,
            // listIndexes runs once and its list is kept, so later additions go into that same
            // list.
            columns = owner == null ? new ArrayList<IndexSchema>() : owner.listIndexes(this);
        }
        return columns;
    }

    public ArrayList<IndexSchema> getChildren() throws SqlException {
        return getColumns();
    }

    /** The columns with an index in the source. */
    public ArrayList<IndexSchema> getIndexes() throws SqlException {
        ArrayList<IndexSchema> indexes = new ArrayList<IndexSchema>();
        for (IndexSchema column : getColumns()) {
            if (column.isIndexed()) {
                indexes.add(column);
            }
        }
        return indexes;
    }

    public void addColumn(IndexSchema column) throws SqlException {
        getColumns().add(column);
        // The back-reference lets the column see whether its table is a root, which isNormalArray
        // depends on.
        column.setTable(this);
    }

    public IndexSchema findColumn(String columnName) throws SqlException {
        for (IndexSchema column : getColumns()) {
            // Matches on the name, not the alias, with case-sensitive equals. With duplicate names
            // the first one wins, and a null name finds nothing.
            if (column.getName().equals(columnName)) {
                return column;
            }
        }
        return null;
    }

    /** The column of that name; when required is set a missing column is an error. */
    public IndexSchema lookupColumn(String columnName, boolean required) throws SqlException {
        IndexSchema column = findColumn(columnName);
        // Without required, a missing column gives null. With required, the error built for code
        // 5501 carries the name.
        if (column == null && required) {
            throw ErrorCodes.create(5501, columnName);
        }
        return column;
    }

    /** The name made unique among the aliases of the columns. */
    public String uniqueName(String base) throws SqlException {
        // Aliases are gathered again on every call, and a table not yet listed is listed first
        // through getColumns.
        HashSet<String> used = new HashSet<String>();
        for (IndexSchema column : getColumns()) {
            used.add(column.getAlias());
        }
        return makeUnique(base, used);
    }

    /**
     * Builds the tables for the fields of this table that must be expanded: with a mandatory
     * table, every field down to depth levels (-1 for all). The new tables go into children.
     */
    public void expandChildren(BaseSession session, MappedSchema schema, int depth, ArrayList<ColumnSchema> children)
            throws SqlException {
        if (mandatory) {
            // Looping over a copy keeps the loop valid if resolution adds columns to this table.
            // Added columns are not visited, and no ConcurrentModificationException is thrown.
            for (IndexSchema column : new ArrayList<IndexSchema>(getColumns())) {
                column.resolveColumn(session, schema, this, depth, children, null);
            }
        }
    }

    /** Resolves every field of this table to its column or table; the new tables go into children. */
    public void resolveReferences(BaseSession session, MappedSchema schema, ArrayList<ColumnSchema> children)
            throws SqlException {
        HashSet<String> knownFields = new HashSet<String>();
        for (IndexSchema column : new ArrayList<IndexSchema>(getColumns())) {
            // knownFields is filled while earlier columns are resolved, so a later column whose
            // field name is already in it is skipped. Depth -1 resolves every level.
            if (!knownFields.contains(column.getFieldName())) {
                column.resolveColumn(session, schema, this, -1, children, knownFields);
            }
        }
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPartial() {
        return partial;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public boolean isInline() {
        return inline;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public boolean isNested() {
        return nested;
    }

    @Override
    public void copyFrom(NameUtil other) {
        super.copyFrom(other);
        // other must be a ColumnSchema or the cast throws. Only the flags are copied; the column
        // list, schema and owner stay as they are.
        ColumnSchema table = (ColumnSchema) other;
        queryable = table.queryable;
        writable = table.writable;
        deletable = table.deletable;
        active = table.active;
        partial = table.partial;
        root = table.root;
        inline = table.inline;
        multiple = table.multiple;
        optional = table.optional;
        nested = table.nested;
    }

    /** Reads the table from its Table element, whose columns come from the adapter. */
    void read(XMLStreamReader in, DatabaseAdapter adapter) throws XMLStreamException, SqlException {
        String mapped = in.getAttributeValue(null, "alias");
        // A table without an alias attribute uses its native name as its SQL name.
        alias = mapped == null ? name : mapped;
        queryable = readBooleanAttribute(in, null, "queryable", true);
        writable = readBooleanAttribute(in, null, "writable", true);
        deletable = readBooleanAttribute(in, null, "deletable", true);
        active = readBooleanAttribute(in, null, "active", true);
        partial = readBooleanAttribute(in, null, "partial", false);
        root = readBooleanAttribute(in, null, "root", true);
        inline = readBooleanAttribute(in, null, "inline", true);
        multiple = readBooleanAttribute(in, null, "multiple", true);
        optional = readBooleanAttribute(in, null, "optional", true);
        nested = readBooleanAttribute(in, null, "nested", false);
        readAttributes(in);
        // A fresh list replaces any columns listed before. Since it is no longer null, getColumns
        // does not ask the source again.
        columns = new ArrayList<IndexSchema>();
        int event = in.next();
        // The loop stops at the first end tag it meets. That is the Table's own end tag only if
        // column.read leaves the reader at the end of each Column element.
        while (event != XMLStreamReader.END_ELEMENT) {
            if (event == XMLStreamReader.START_ELEMENT) {
                // Each child element is checked by expectStart against Column before it is used.
                expectStart(in, "Column");
                // The adapter supplies the column object by name and raw name and receives the
                // table's mandatory flag. column.read then fills the object from the attributes.
                IndexSchema column = adapter.findSchemaIndex(in.getAttributeValue(null, "name"),
                        in.getAttributeValue(null, "rawName"), mandatory);
                column.read(in);
                columns.add(column);
                column.setTable(this);
            }
            event = in.next();
        }
    }

    void write(IndentingXmlWriter out) throws XMLStreamException {
        out.startElement("Table");
        out.attribute("name", name);
        writeIf(out, "alias", alias);
        // The defaults passed to writeIf match those read uses, so each flag reads back as
        // written.
        writeIf(out, "queryable", queryable, true);
        writeIf(out, "writable", writable, true);
        writeIf(out, "deletable", deletable, true);
        writeIf(out, "active", active, true);
        writeIf(out, "partial", partial, false);
        writeIf(out, "root", root, true);
        writeIf(out, "inline", inline, true);
        writeIf(out, "multiple", multiple, true);
        writeIf(out, "optional", optional, true);
        writeIf(out, "nested", nested, false);
        writeAttributes(out);
        // getColumns may list the columns from the source if the table was never listed or read.
        for (IndexSchema column : getColumns()) {
            column.write(out);
        }
        out.endIndentedElement();
    }
}
