package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnInfo;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataEntity;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataLink;

/**
 * A relationship that is defined as a part of a column definition.
 *
 */
public class SforceMetadataLink extends MetadataLink
{
    static String revisionTag = "$Revision: #1 $";

    /**
     * The Sforce name of the relationship, if one is given.
     *
     */
    private String sforceName;

    /**
     * Create a relationship linked to the named column.
     *
     */
    protected SforceMetadataLink(MetadataEntity parent, ColumnInfo column)
    {
        super(parent, column);
    }

    /**
     * Read the Sforce name attribute.
     *
     */
    @Override
    protected void readAttributes (XMLStreamReader xmlReader)
            throws XMLStreamException
    {
        // This is null when the attribute is absent; getSforceName then falls back to name.
        sforceName = xmlReader.getAttributeValue(
                SforceMetadataAdapter.namespaceUri,
                SforceMetadataAdapter.sforceNameAttribute);
        super.readAttributes(xmlReader);
    }

    /**
     * Answer the Sforce name or, if none is given, the relation name.
     *
     */
    final String getSforceName()
    {
        // For example, a link without the sforceName attribute answers its relation name.
        return sforceName == null ? name : sforceName;
    }
}
