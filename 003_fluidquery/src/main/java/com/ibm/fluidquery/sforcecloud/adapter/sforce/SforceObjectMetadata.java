package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnInfo;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataEntity;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataLink;

/**
 * An object described in an <code>SforceMetadataAdapter</code>
 * schema.
 *
 */
class SforceObjectMetadata extends MetadataEntity
{
    static String revisionTag = "$Revision: #1 $";

    /**
     * Whether the object was marked as having the <code>custom</code>
     * attribute.
     */
    private boolean custom;

    /**
     * The object key prefix.
     */
    private String keyPrefix;

    /**
     * Whether the object can be selected.
     */
    private boolean canRetrieve;

    /**
     * the metadata label.
     */
    private String label;

    /**
     * Create the table description.
     *
     */
    SforceObjectMetadata(SforceMetadataAdapter group)
    {
        super(group);
    }

    @Override
    protected ColumnInfo createField(int nodeType)
    {
        // Columns of this object are always created as SforceColumnInfo.
        return new SforceColumnInfo(this, nodeType);
    }

    @Override
    protected MetadataLink createRelationship(ColumnInfo field)
    {
        // Relationships are created as SforceMetadataLink, so they read the sforceName attribute.
        return new SforceMetadataLink(this, field);
    }

    /**
     * Read the Sforce attributes of the object.
     *
     */
    @Override
    protected void readAttributes (XMLStreamReader xmlReader)
            throws XMLStreamException
    {
        // custom defaults to false but canRetrieve defaults to true, so an object without the
        // attribute stays selectable.
        custom = readBooleanAttribute(xmlReader,
                SforceMetadataAdapter.namespaceUri,
                SforceMetadataAdapter.customAttribute, false);
        // keyPrefix and label are null when their attribute is absent.
        keyPrefix = xmlReader.getAttributeValue(
                SforceMetadataAdapter.namespaceUri,
                SforceMetadataAdapter.keyPrefixAttribute);
        canRetrieve = readBooleanAttribute(xmlReader,
                SforceMetadataAdapter.namespaceUri,
                SforceMetadataAdapter.canRetrieveAttribute, true);
        label = xmlReader.getAttributeValue(
                SforceMetadataAdapter.namespaceUri,
                SforceMetadataAdapter.labelAttribute);
        // The base attributes are read after the Sforce ones, the same order as in
        // SforceColumnInfo.
        super.readAttributes(xmlReader);
    }

    /**
     * Answer true if the object is a custom object.
     *
     */
    final boolean isCustom()
    {
        return custom;
    }

    /**
     * Answer the key prefix.
     *
     */
    final String getKeyPrefix()
    {
        return keyPrefix;
    }

    /**
     * Answer true if the object can be selected.
     *
     */
    final boolean canRetrieve()
    {
        return canRetrieve;
    }

    /**
     * Answer the object label.
     *
     */
    final String getLabel()
    {
        return label;
    }
}
