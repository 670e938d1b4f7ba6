/*
 * Holds a list of schemas and moves the whole model between the server, memory and an XML cache.
 * prepare tries the cache first and otherwise calls reload, which has the subclass's loadSchema
 * fill the model and then saves it through writeStream. readStream rebuilds the schemas with
 * newSchema, and each schema reads its own tables and columns in turn. I/O and XML failures all
 * surface as SqlException with state HY000, and the abstract methods describe a column by its
 * number, mostly as boxed values.
 */
package com.ibm.fluidquery.cassandracloud.adapter.metadata;

import com.ibm.fluidquery.cassandracloud.adapter.ParameterList;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Types;
import java.util.ArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The relational model an adapter publishes: its schemas, their tables and columns, and the
 * catalogue of its native types (one "column" per type, numbered from 1). The model is loaded from
 * the server by loadSchema, or read back from the XML cache of the metadata source.
 */
public abstract class Metadata {

    protected final MetadataSource source;
    private ArrayList<SchemaMetadata> schemas = new ArrayList<SchemaMetadata>();

    protected Metadata(MetadataSource source) {
        this.source = source;
    }

    /** Reads the cached model when there is one, else loads it from the server and caches it. */
    public void prepare(ParameterList parms) {
        try {
            // A null source means no cache at all, so the model always comes from the server.
            InputStream in = source == null ? null : source.openCache();
            if (in != null) {
                // try-with-resources closes the cache stream whether reading succeeds or fails.
                try (InputStream cached = in) {
                    // readStream only returns true or throws, so when a cache is present reload is
                    // never reached; a damaged cache surfaces as SqlException.
                    if (readStream(source.getName(), cached, "Cannot read the cached metadata")) {
                        return;
                    }
                }
            }
            reload(parms);
        } catch (IOException e) {
            throw new SqlException(e, e.getMessage(), "HY000", 0);
        }
    }

    /** Loads the model from the server again and rewrites the cache. */
    public void reload(ParameterList parms) {
        // The cache is written only after loadSchema returns, so what is cached is whatever
        // loadSchema left in schemas.
        loadSchema(parms);
        try {
            OutputStream out = source == null ? null : source.createCache();
            if (out != null) {
                // XMLStreamWriter.close does not close the underlying stream, so the cache stream
                // is closed here.
                try (OutputStream cache = out) {
                    writeStream(cache);
                }
            }
        } catch (IOException e) {
            throw new SqlException(e, e.getMessage(), "HY000", 0);
        }
    }

    protected abstract void loadSchema(ParameterList parms);

    public void setSchemas(ArrayList<? extends SchemaMetadata> schemas) {
        // Copies into a new list, so later changes to the caller's list do not reach the model.
        this.schemas = new ArrayList<SchemaMetadata>(schemas);
    }

    public ArrayList<SchemaMetadata> getSchemas() {
        return schemas;
    }

    public SchemaMetadata getSchema(String name) {
        for (SchemaMetadata schema : schemas) {
            // Exact, case-sensitive match; the method returns null when no schema has that name.
            if (schema.getName().equals(name)) {
                return schema;
            }
        }
        return null;
    }

    /** A new, empty schema of this model, filled when the model is read back. */
    protected abstract SchemaMetadata newSchema();

    protected void writeNamespaces(XMLStreamWriter writer) throws XMLStreamException {
    }

    public void writeStream(OutputStream out) {
        try {
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement("Metadata");
            writeNamespaces(writer);
            for (SchemaMetadata schema : schemas) {
                schema.write(writer);
            }
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.close();
        } catch (XMLStreamException e) {
            throw new SqlException(e, e.getMessage(), "HY000", 0);
        }
    }

    /** Replaces the schemas with those read from the stream; input names the stream in errors. */
    public boolean readStream(String input, InputStream stream, String message) {
        try {
            XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(stream);
            // Moves onto the Metadata root; every further start tag is a Schema, until the root's
            // end tag ends the loop.
            reader.nextTag();
            ArrayList<SchemaMetadata> list = new ArrayList<SchemaMetadata>();
            while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
                SchemaMetadata schema = newSchema();
                schema.read(reader);
                list.add(schema);
            }
            // The schemas are replaced only after the whole stream has been parsed, so a failure
            // leaves the previous model in place.
            setSchemas(list);
            return true;
        } catch (XMLStreamException e) {
            // Gives, for example, "Cannot read the cached metadata (name): " followed by the
            // parser's message.
            throw new SqlException(e, message + " (" + input + "): " + e.getMessage(), "HY000", 0);
        }
    }

    public abstract String getUrl();

    public abstract String getDriverName();

    public abstract boolean supportsBatch();

    public abstract int getTableCount();

    public abstract String getKeyName();

    public abstract int getRowCount();

    public abstract int getColumnCount();

    public abstract int toColumnIndex(int rsColumn);

    public abstract String getColumnName(int column);

    public abstract String getColumnAlias(int column);

    public abstract int getColumnType(int column);

    public abstract String getColumnTypeName(int column);

    public abstract Integer getPrecision(int column);

    public abstract Integer getScale(int column);

    public abstract String getRemarks(int column);

    public abstract Boolean isWritable(int column);

    public abstract Boolean isReadOnly(int column);

    public abstract Boolean isSigned(int column);

    public abstract Boolean isSearchable(int column);

    public abstract Integer getDisplaySize(int column);

    public abstract Integer getPrecisionRadix(int column);

    public abstract Integer getNullableFlag(int column);

    public abstract Integer getOrdinalPosition(int column);

    public abstract Integer getRowPrecision(ColumnMetadata column);

    public abstract Integer getRowScale(ColumnMetadata column);

    /** Character types take their precision as their octet length; others have none. */
    public Integer getCharOctetLength(int column) {
        // A VARCHAR with precision 50 reports 50; an INTEGER reports null.
        switch (getColumnType(column)) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return getPrecision(column);
            default:
                return null;
        }
    }
}
