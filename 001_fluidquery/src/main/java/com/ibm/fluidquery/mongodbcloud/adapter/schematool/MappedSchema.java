/*
 * Holds one schema of the schema map and its table list, which comes either lazily from the
 * owner's listTables or from the Table elements under a MappedSchema element. normalize and
 * normalizeDefault gather new tables in a scratch list and append them through addNormalTables,
 * which also records them so that reset can remove exactly those again. Clearing the active flag
 * hides the tables from getTables without dropping them. write leaves out every attribute that
 * equals the default read applies, so a written schema reads back with the same flags.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.schematool;

import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;
import com.ibm.fluidquery.mongodbcloud.adapter.DatabaseAdapter;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.IndentingXmlWriter;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * A schema (database) of the source in the schema map. Its tables are listed from the source on
 * first use, or read from the map; normalizing it adds a table for every nested field. A schema
 * that is not active (left out by the include list) has no tables.
 */
public class MappedSchema extends NameUtil implements Comparable<MappedSchema> {

    /**
     * Supplies the table list on first use; when it is null the schema starts with an empty list.
     */
    private final ColumnDefinition owner;

    private final boolean upperCase;

    /**
     * Null until first listed or read; once set it is never listed again, so getTables keeps
     * returning the same list object that normalizing and reset modify.
     */
    private ArrayList<ColumnSchema> tables;

    /**
     * The tables that normalizing appended, kept apart so reset removes exactly these from tables.
     */
    private final ArrayList<ColumnSchema> normalTables = new ArrayList<ColumnSchema>();

    private boolean active = true;

    private boolean normalized;

    private boolean nested;

    /**
     * Written to the map only when non-zero, and set back to 0 by reset.
     */
    private int state;

    public MappedSchema(String name, ColumnDefinition owner, boolean upperCase) {
        // The alias starts equal to the native name; read may replace it from the alias attribute.
        super(name, name);
        this.owner = owner;
        this.upperCase = upperCase;
    }

    @Override
    public int compareTo(MappedSchema other) {
        // Plain String order, so case matters: "B" sorts before "a".
        return name.compareTo(other.name);
    }

    public String getDatabaseName() {
        return name;
    }

    /** The tables, listed from the source on first use; null for a schema that is not active. */
    public ArrayList<ColumnSchema> getTables() throws SqlException {
        // Checked before listing, so an excluded schema never calls the owner; tables already
        // cached are kept and come back when the flag is set again.
        if (!active) {
            return null;
        }
        if (tables == null) {
            // Listed at most once per instance; after that only read replaces the list.
            tables = owner == null ? new ArrayList<ColumnSchema>() : owner.listTables(this);
        }
        return tables;
    }

    public ArrayList<ColumnSchema> getColumns() throws SqlException {
        return getTables();
    }

    public boolean isActive() {
        return active;
    }

    public void setIncluded(boolean included) {
        active = included;
    }

    public void setFlag(boolean flag) {
        // Writes the same flag as setIncluded.
        active = flag;
    }

    public boolean isNormalized() {
        return normalized;
    }

    public boolean isNested() {
        return nested;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Turns every nested field of every table, down to depth levels (-1 for all), into tables of
     * their own, which are added to this schema.
     */
    public void normalize(BaseSession session, int depth) throws SqlException {
        // Also lists the tables if they are not yet listed; null means the schema is inactive, and
        // then nothing changes and normalized stays as it was.
        ArrayList<ColumnSchema> list = getTables();
        if (list == null) {
            return;
        }
        ArrayList<ColumnSchema> added = new ArrayList<ColumnSchema>();
        // Created fresh for each call and shared by every column of every table in this pass.
        HashSet<String> paths = new HashSet<String>();
        // Loops over copies of the table and column lists, so additions made during resolution do
        // not disturb the iteration; new tables are not visited in this pass and join the schema
        // only afterwards.
        for (ColumnSchema table : new ArrayList<ColumnSchema>(list)) {
            for (IndexSchema column : new ArrayList<IndexSchema>(table.getColumns())) {
                // New tables go into added, not straight into this schema.
                column.resolveColumn(session, this, table, depth, added, paths);
            }
        }
        addNormalTables(added);
    }

    /** Lets every table expand the fields it must and resolve the rest by its own rules. */
    public void normalizeDefault(BaseSession session) throws SqlException {
        ArrayList<ColumnSchema> list = getTables();
        if (list == null) {
            return;
        }
        ArrayList<ColumnSchema> added = new ArrayList<ColumnSchema>();
        for (ColumnSchema table : new ArrayList<ColumnSchema>(list)) {
            // For each table, expansion at every depth (-1) runs before reference resolution; both
            // only add new tables to added.
            table.expandChildren(session, this, -1, added);
            table.resolveReferences(session, this, added);
        }
        addNormalTables(added);
    }

    private void addNormalTables(ArrayList<ColumnSchema> added) {
        // tables is non-null here because both callers return early when getTables gave null. A
        // second normalize without reset appends its tables after those of the first.
        tables.addAll(added);
        normalTables.addAll(added);
        // Set even when nothing was added.
        normalized = true;
    }

    /** Drops the tables normalizing added. */
    public void reset() {
        if (tables != null) {
            // Only the appended tables go; listed or read tables stay, and the list is not fetched
            // again.
            tables.removeAll(normalTables);
        }
        normalTables.clear();
        normalized = false;
        // nested is left as it was.
        state = 0;
    }

    /** Reads the schema from its MappedSchema element, whose tables come from the adapter. */
    public void read(XMLStreamReader in, DatabaseAdapter adapter) throws XMLStreamException, SqlException {
        String mapped = in.getAttributeValue(null, "alias");
        // A missing alias attribute falls back to the native name.
        alias = mapped == null ? name : mapped;
        // These defaults are the same ones write leaves out, so every flag survives a write and
        // read round trip.
        active = readBooleanAttribute(in, null, "active", true);
        normalized = readBooleanAttribute(in, null, "normalized", false);
        nested = readBooleanAttribute(in, null, "nested", false);
        state = readIntAttribute(in, null, "state", 0);
        // Adapter attributes are read after the schema's own ones, in the same order write uses.
        readAttributes(in);
        // Replaces any listed tables, so afterwards getTables returns the map's tables and never
        // asks the owner.
        tables = new ArrayList<ColumnSchema>();
        int event = in.next();
        // Ends at the first END_ELEMENT, which must be this schema's own. table.read must
        // therefore leave the reader on its Table's end tag, which the next() below steps past.
        // Text and other events between tables are skipped.
        while (event != XMLStreamReader.END_ELEMENT) {
            if (event == XMLStreamReader.START_ELEMENT) {
                expectStart(in, "Table");
                // The adapter supplies the table object for the name attribute; table.read then
                // fills it from the element.
                ColumnSchema table = adapter.findSchemaColumn(in.getAttributeValue(null, "name"), this, null, upperCase);
                table.read(in, adapter);
                tables.add(table);
            }
            event = in.next();
        }
    }

    public void write(IndentingXmlWriter out) throws XMLStreamException {
        out.startElement("MappedSchema");
        out.attribute("name", name);
        writeIf(out, "alias", alias);
        // Each flag is written only when it differs from the default read applies.
        writeIf(out, "active", active, true);
        writeIf(out, "normalized", normalized, false);
        writeIf(out, "nested", nested, false);
        if (state != 0) {
            out.intAttribute("state", state);
        }
        writeAttributes(out);
        // An inactive schema is written without tables. For an active one, getTables first lists
        // from the owner if the schema was never listed or read.
        if (active) {
            for (ColumnSchema table : getTables()) {
                table.write(out);
            }
        }
        out.endIndentedElement();
    }
}
