/*
 * Base of the package, table and column nodes of the native metadata tree. Subclasses extend
 * readXml and writeXml, and derived nodes take values from a source node through inheritFrom,
 * which by default copies everything copyFrom copies.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A node of the native metadata tree (package, table, column). readXml reads its attributes and
 * writeXml writes the ones a subclass adds; the element itself is opened and closed by the owner.
 */
public abstract class MetadataNode extends MetaDatabaseBase {

    protected void readXml(XMLStreamReader in) throws XMLStreamException {
        // Reads only the name attribute and leaves it null when absent; DatabaseSchema.write and
        // MetaDataRecord.writeTo write the name themselves.
        name = in.getAttributeValue(null, "name");
    }

    protected void writeXml(XMLStreamWriter out) throws XMLStreamException {
    }

    protected void copyFrom(MetaDatabaseBase that) {
        name = that.name;
    }

    /** Takes over what a derived node inherits from its source; by default all of it. */
    public void inheritFrom(MetaDatabaseBase that) {
        // Subclasses can override this to take less than copyFrom would copy.
        copyFrom(that);
    }
}
