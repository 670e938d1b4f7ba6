package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnInfo;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.sforce.soap._2006._04.metadata.FieldType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A field described in an <code>SforceObjectMetadata</code>
 * schema.
 *
 */
class SforceColumnInfo extends ColumnInfo
{
    static String revisionTag = "$Revision: #1 $";

    /**
     * whether the field was declared with the <code>audit</code> or
     * <code>custom</code> attribute.
     *
     */
    private boolean audited, custom;

    /**
     * the calculated SQL type for this column.
     *
     */
    private int sqlType;

    /**
     * the user-assigned label.
     *
     */
    private String label;

    /**
     * the field's default value, if any.
     *
     */
    private String defaultValue;

    /**
     * the type hander for this column.
     *
     */
    FieldHandler handler;

    /**
     * Create the field information attached to the given
     * table (metadata).
     *
     */
    SforceColumnInfo(SforceObjectMetadata table, int nodeType)
    {
        super(table, nodeType);
    }

    @Override
    protected void readAttributes(XMLStreamReader xmlReader)
            throws XMLStreamException
    {
        // Both flags default to false when the attribute is absent, and label and defaultValue
        // stay null when absent.
        audited = readBooleanAttribute(xmlReader,
                SforceMetadataAdapter.namespaceUri,
                SforceMetadataAdapter.auditAttribute, false);
        custom = readBooleanAttribute(xmlReader,
                SforceMetadataAdapter.namespaceUri,
                SforceMetadataAdapter.customAttribute, false);
        label = xmlReader.getAttributeValue(
                SforceMetadataAdapter.namespaceUri,
                SforceMetadataAdapter.labelAttribute);
        defaultValue = xmlReader.getAttributeValue(
                SforceMetadataAdapter.namespaceUri,
                SforceMetadataAdapter.defaultAttribute);
        // Called before the type calculation below, which reads getRawType and getDataType.
        super.readAttributes(xmlReader);

        // pre-calculate the column type and its handler.
        sqlType = SforceTypeMap.toSqlTypeCode(getTypeName());
        handler = SforceTypeMap.handlerFor(getDataType());
    }

    final boolean isCustom()
    {
        return custom;
    }

    /**
     * Answer true if the field was marked with the
     * <code>audit</code> feature code.
     *
     */
    final boolean isAudited()
    {
        return audited;
    }

    /**
     * Answer the type handler for this column.
     *
     */
    final FieldHandler getHandler()
    {
        return handler;
    }

    /**
     * Answer the fully qualified name of this column of
     * the form <table>.<column>.
     */
    final String getQualifiedName()
    {
        return getTable().getName() + '.' + getName();
    }

    /**
     * Translate the given <code>value</code> to a corresponding literal
     * string in a buffer, for use by an update or insert operation.
     */
    final void appendValue(StringBuilder buffer, Object value)
            throws SforceException
    {
        // null is written as the literal null and is never passed to the handler.
        if (value == null)
            buffer.append("null");
        else
            handler.appendPlain(buffer, value);
    }

    /**
     * Translate the given <code>value</code> to a formatted literal
     * string in a buffer, for display.
     */
    final void appendFormattedValue(SforceAdapter adapter,
            StringBuilder buffer, Object value) throws SforceException
    {
        // Display shows null as #N/A, unlike appendValue.
        if (value == null)
            buffer.append("#N/A");
        else
            handler.appendFormatted(adapter, this, buffer, value);
    }

    /**
     * Translate the assignment value to the corresponding XML
     * element in the <code>document</code>  for use by an update or
     * insert operation.
     *
     */
    final Element toElement(SforceAdapter adapter, Object value,
            Document document) throws SforceException
    {
        // handler is set in readAttributes and is null before the column has been read.
        return handler.toElement(adapter, this, value, document);
    }

    /**
     * Answer the column type calculated for this field.
     *
     */
    final int getSqlType()
    {
        return sqlType;
    }

    /**
     * Answer the field type from the Sforce API for this column.
     *
     */
    final FieldType getFieldType()
    {
        FieldType type;

        // reference columns are either lookups or master-detail
        // relationships.
        if (sqlType == 20)
        {
            if (isLookup())
                type = FieldType.LOOKUP;
            else
                type = FieldType.MASTER_DETAIL;
        }
        else
            type = SforceTypeMap.toFieldType(sqlType);

        return type;
    }

    /**
     * Answer true for a reference column that is a master-detail relationship rather than a
     * lookup.
     */
    final boolean isMasterDetail()
    {
        return sqlType == 20 && !isLookup();
    }

    /**
     * Answer the label specified within the metadata or
     * <code>null</code> if none is asigned.
     *
     */
    final String getLabel()
    {
        return label;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public int getTypeCode() {
        // This is the same pre-calculated value as getSqlType; getColumnLength uses it to index
        // the SforceTypeMap tables.
        return sqlType;
    }
}
