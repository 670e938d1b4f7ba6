/*
 * Stores a node's native name and its alias, and gives schema, table and column nodes the shared
 * pieces of the map format. These are unique-name generation, empty hooks an adapter overrides to
 * keep extra attributes, and writers that leave out null or default values. A subclass writes its
 * own attributes and then calls writeAttributes, and reads them back in the same order.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.schematool;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.IndentingXmlWriter;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.MetaDatabaseBase;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import java.util.HashSet;

/**
 * A named node of a schema map (schema, table or column): its native name, the SQL name (alias)
 * it is mapped to, and the hooks through which an adapter keeps its own attributes in the map.
 */
public abstract class NameUtil extends MetaDatabaseBase {

    /**
     * The SQL name; when null, writeIf leaves it out of the map.
     */
    protected String alias;

    protected NameUtil(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    /** The base itself when unused, otherwise the base with the first free suffix "_1", "_2", ... */
    public static String makeUnique(String base, HashSet<String> usedNames) {
        // Does not add the result to usedNames, so a caller making several names must add each one
        // itself or get the same name back. Example: with "orders" and "orders_1" used, n=1 is
        // taken and n=2 gives "orders_2".
        String name = base;
        for (int n = 1; usedNames.contains(name); n++) {
            name = base + "_" + n;
        }
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The name in the data source. */
    public String getObjectName() {
        return name;
    }

    /** The SQL name. */
    public String getMappedName() {
        return alias;
    }

    public void copyFrom(NameUtil other) {
        // Copies only the two names; attributes held by subclasses are not taken over.
        name = other.name;
        alias = other.alias;
    }

    protected boolean readBooleanProperty(XMLStreamReader in, String namespace, String attribute,
            boolean defaultValue) {
        return readBooleanAttribute(in, namespace, attribute, defaultValue);
    }

    /** Reads the attributes an adapter adds to the node's element. */
    public void readAttributes(XMLStreamReader in) throws XMLStreamException {
    }

    /** Writes the attributes an adapter adds to the node's element. */
    public void writeAttributes(IndentingXmlWriter out) throws XMLStreamException {
    }

    protected static void writeIf(IndentingXmlWriter out, String attribute, String value) throws XMLStreamException {
        if (value != null) {
            out.attribute(attribute, value);
        }
    }

    protected static void writeIf(IndentingXmlWriter out, String attribute, boolean value, boolean defaultValue)
            throws XMLStreamException {
        // Example: active=true against default true writes nothing, while false writes
        // active="false".
        if (value != defaultValue) {
            out.booleanAttribute(attribute, value);
        }
    }
}
