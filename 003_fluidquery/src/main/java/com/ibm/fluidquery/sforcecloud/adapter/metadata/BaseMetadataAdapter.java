/*
 * Loads an adapter's cached source description and answers lookups on it. An adapter first writes
 * the XML cache with fetchRelatedObjects, and then load parses it. Each object element becomes an
 * entity of the adapter's own class, which reads itself, and is indexed both in file order and by
 * its upper-cased name. Links are resolved only after every entity is read, so a link may point at
 * an object that appears later in the file.
 */
package com.ibm.fluidquery.sforcecloud.adapter.metadata;

import com.ibm.fluidquery.sforcecloud.adapter.AdapterConnection;
import com.ibm.fluidquery.sforcecloud.adapter.ErrorUtil;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.ibm.fluidquery.sforcecloud.sql.SqlContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The metadata of a data source: the adapter describes the source into a cache file
 * (fetchRelatedObjects), and load reads it back as entities, columns and links. It also answers the
 * type information of the adapter's column types, by type index.
 * <p>
 * The cache is XML: a root element {@value #OBJECTS}, one {@value #OBJECT} element per object with
 * attribute {@value #NAME}, holding {@value #COLUMN} elements (attributes {@value #NAME},
 * {@value #KIND}, {@value #TYPE}, {@value #DATA_TYPE}, {@value #LENGTH}, {@value #PRECISION},
 * {@value #SCALE}, {@value #NULLABLE}, {@value #UNIQUE}, {@value #EXTERNAL_ID}, {@value #LOOKUP},
 * {@value #DEFAULT}) and then {@value #LINK} elements (attributes {@value #NAME}, {@value #COLUMN}
 * naming the reference column, {@value #TARGET} naming the object it points at). These attributes
 * have no namespace; adapters add their own in theirs.
 */
public abstract class BaseMetadataAdapter {

    public static final String OBJECTS = "objects";
    public static final String OBJECT = "object";
    public static final String COLUMN = "column";
    public static final String LINK = "link";
    public static final String NAME = "name";
    public static final String KIND = "kind";
    public static final String TYPE = "type";
    public static final String DATA_TYPE = "dataType";
    public static final String LENGTH = "length";
    public static final String PRECISION = "precision";
    public static final String SCALE = "scale";
    public static final String NULLABLE = "nullable";
    public static final String UNIQUE = "unique";
    public static final String EXTERNAL_ID = "externalId";
    public static final String LOOKUP = "lookup";
    public static final String DEFAULT = "default";
    public static final String TARGET = "target";

    /**
     * Keeps file order for getEntity and getEntityCount; it is rebuilt on each load.
     */
    private final ArrayList<MetadataEntity> entities = new ArrayList<MetadataEntity>();

    /**
     * Keyed by upper-cased name so that findEntity ignores case. If two objects differ only in
     * case, the later one is kept here while both stay in entities.
     */
    private final HashMap<String, MetadataEntity> entitiesByName = new HashMap<String, MetadataEntity>();

    /**
     * Writes the cache file at filePath when it is missing, when a full refresh is asked for, or
     * when cachedTables is given. Answers true if the file was written.
     */
    public abstract boolean fetchRelatedObjects(AdapterConnection connection, String filePath, SqlContext sqlContext,
            boolean fullRefresh, HashMap<String, Integer> cachedTables) throws SforceException;

    /** A new, empty entity of the adapter's own class. */
    protected abstract MetadataEntity createMetadataFactory();

    /** Reads the cache written by the adapter, replacing the entities read before. */
    public void load(InputStream in) throws SforceException {
        // Both collections are cleared before parsing, so a load that stops partway holds only the
        // entities read up to that point, with no links resolved.
        entities.clear();
        entitiesByName.clear();
        try {
            XMLStreamReader reader = AdapterConnection.xmlInputFactory().createXMLStreamReader(in);
            try {
                // Moves to the root element, skipping whitespace and comments. require then throws
                // unless it is a start tag named objects; passing null leaves its namespace
                // unchecked.
                reader.nextTag();
                reader.require(XMLStreamConstants.START_ELEMENT, null, OBJECTS);
                // At the closing objects tag nextTag returns END_ELEMENT, which ends the loop;
                // non-whitespace text between object elements makes nextTag throw instead.
                while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
                    reader.require(XMLStreamConstants.START_ELEMENT, null, OBJECT);
                    MetadataEntity entity = createMetadataFactory();
                    // The entity must leave the reader on its own object end tag, so that the next
                    // nextTag lands on the following object or on the closing root.
                    entity.read(reader);
                    entities.add(entity);
                    entitiesByName.put(entity.getName().toUpperCase(), entity);
                }
            } finally {
                // Closing the XMLStreamReader does not close the underlying InputStream, which
                // stays the caller's to close.
                reader.close();
            }
        } catch (XMLStreamException e) {
            throw ErrorUtil.toSforceException(e);
        }
        // Done after the whole file is read, because resolving a link needs its target entity to
        // exist already.
        for (MetadataEntity entity : entities)
            for (int i = 0; i < entity.getLinkCount(); i++)
                entity.getLink(i).resolve();
    }

    public int getEntityCount() {
        return entities.size();
    }

    public MetadataEntity getEntity(int i) {
        return entities.get(i);
    }

    /** The entity of the given name, in any case, or null. */
    public MetadataEntity findEntity(String name) {
        // A null name returns null here instead of failing in toUpperCase.
        return name == null ? null : entitiesByName.get(name.toUpperCase());
    }

    /** The description of the named object, or null when the source has none. */
    public MetadataEntity describeObject(String name) {
        // By default this answers only from the loaded cache; because the method is not final, a
        // subclass can override it to describe objects some other way.
        return findEntity(name);
    }

    // Type information, by index of the adapter's column types.

    public abstract int getColumnTypeCount();

    public abstract String getColumnName(int type);

    public abstract String getDisplayName(int type);

    public abstract int getTypeCode(int type);

    public abstract Integer getMaxLength(int type);

    public abstract Integer getLength(int type);

    public abstract Integer getBufferLength(int type);

    public abstract Integer getNumericPrecision(int type);

    public abstract Integer getScaleInfo(int type);

    public abstract Integer getPrecisionInfo(int type);

    public abstract Boolean isNullable(int type);

    public abstract Boolean isCalculated(int type);

    public abstract Boolean isSigned(int type);

    public abstract Boolean isUnsigned(int type);

    public abstract String getRemarks(int type);

    public abstract int toOrdinal(int type);

    // Column and catalog information.

    public abstract Integer getColumnLength(ColumnInfo info);

    public abstract Integer getDigits(ColumnInfo info);

    public abstract int getCatalogKind();

    public abstract String getKeyColumnName();

    public abstract String getCatalog();

    public abstract String getSchema();
}
