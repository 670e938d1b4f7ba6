/*
 * Decides which cached objects and columns become SQL tables and columns, and gives them SQL
 * names. SchemaMetadata and export both call the same four hooks, so an override changes the
 * schema and the exported file together. The default names are the native names upper-cased, with
 * any character other than a letter, digit or '_' turned into '_', and cut to 128 characters.
 * normalize maps each character to exactly one character, so the default hooks filter out only
 * empty names. Two native names can still map to the same SQL name, for example "a-b" and "A_B".
 */
package com.ibm.fluidquery.sforcecloud.adapter.metadata;

import com.ibm.fluidquery.sforcecloud.adapter.ConnectionInfo;
import com.ibm.fluidquery.sforcecloud.adapter.ErrorUtil;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Decides which objects and columns of the metadata become SQL tables and columns, and their SQL
 * names. acceptEntity and acceptField answer true for what is filtered out.
 */
public class MetadataFilter {

    /** The longest SQL identifier. */
    static final int MAX_NAME_LENGTH = 128;

    protected final ConnectionInfo connectionInfo;

    protected final ErrorUtil errors;

    public MetadataFilter(ConnectionInfo connectionInfo, ErrorUtil errors) {
        this.connectionInfo = connectionInfo;
        this.errors = errors;
    }

    protected boolean acceptEntity(MetadataEntity entity) {
        // normalize keeps the length, so this is true only for an empty name. A null name throws
        // NullPointerException inside normalize.
        return normalize(entity.getName()).length() == 0;
    }

    protected boolean acceptField(ColumnInfo column) {
        return normalize(column.getName()).length() == 0;
    }

    protected String entityName(MetadataEntity table) {
        return applyNameMode(table.getName());
    }

    protected String fieldName(ColumnInfo column) {
        return applyNameMode(column.getName());
    }

    /** The name in upper case, with each character that cannot stand in an identifier as '_'. */
    protected String normalize(String name) {
        // Converts one character at a time. For example, "Account-Id" becomes "ACCOUNT_ID" and
        // "é1" becomes "É1", because isLetterOrDigit is Unicode-aware.
        StringBuilder text = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            text.append(Character.isLetterOrDigit(c) || c == '_' ? Character.toUpperCase(c) : '_');
        }
        return text.toString();
    }

    /** The SQL name for a native name: normalized and cut to the longest identifier. */
    protected String applyNameMode(String name) {
        String normalized = normalize(name);
        // A 130-character name keeps its first 128 characters, so two long names that share a
        // prefix can end up with the same SQL name.
        return normalized.length() > MAX_NAME_LENGTH ? normalized.substring(0, MAX_NAME_LENGTH) : normalized;
    }

    /**
     * Writes the SQL names of the schema with the native names they stand for, for ODBC tools: a
     * schema element holding a table element per object and a column element per column.
     */
    public void export(BaseMetadataAdapter schema, OutputStream out) throws SforceException {
        try {
            // Writes to the caller's stream as UTF-8. The writer is flushed at the end, but out is
            // never closed here.
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement("schema");
            writer.writeAttribute("catalog", schema.getCatalog());
            writer.writeAttribute("name", schema.getSchema());
            for (int i = 0; i < schema.getEntityCount(); i++) {
                MetadataEntity entity = schema.getEntity(i);
                // A true result skips the object and all of its columns, matching how
                // SchemaMetadata builds tables.
                if (acceptEntity(entity))
                    continue;
                writer.writeStartElement("table");
                writer.writeAttribute("name", entityName(entity));
                writer.writeAttribute("native", entity.getName());
                for (int c = 0; c < entity.getColumnCount(); c++) {
                    ColumnInfo column = entity.getColumn(c);
                    if (acceptField(column))
                        continue;
                    writer.writeEmptyElement("column");
                    writer.writeAttribute("name", fieldName(column));
                    writer.writeAttribute("native", column.getName());
                    // The type is written as the numeric java.sql.Types code, for example 12 for
                    // VARCHAR.
                    writer.writeAttribute("type", String.valueOf(column.getDataType()));
                }
                writer.writeEndElement();
            }
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.flush();
        } catch (XMLStreamException e) {
            // An XML failure reaches the caller only as an SforceException. The stream may already
            // hold a partial document at that point.
            throw ErrorUtil.toSforceException(e);
        }
    }
}
