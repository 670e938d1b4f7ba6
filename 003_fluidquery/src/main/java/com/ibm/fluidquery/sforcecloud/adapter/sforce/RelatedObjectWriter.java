/*
 * Streams a metadata cache document with StAX from a list of describe results. write first gathers
 * every object name into a set, then writes one object element per result through writeObject.
 * writeObject emits the object's attributes, then a column element for every field, then the link
 * elements. Attributes in the adapter's own namespace go through writeSforce, which drops null
 * values, and that namespace is declared once on the root. A link is written only when its target
 * is described in the same list and is not in the omitted set.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.BaseMetadataAdapter;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes described objects to the metadata cache that SforceMetadataAdapter reads back: an object
 * element per object, a column element per field (typed by mapSqlType and mapSqlTypeCode), and a
 * link element per object a reference field points at, leaving out omitted and undescribed
 * objects.
 */
final class RelatedObjectWriter
{
    private static final String PREFIX = "sf";

    private final SforceMetadataAdapter adapter;

    /**
     * Names of target objects never written as link targets; the caller owns the set.
     */
    private final HashSet<String> omittedRelations;

    private final ErrorFactory errors;

    RelatedObjectWriter(SforceMetadataAdapter adapter, HashSet<String> omittedRelations, ErrorFactory errors)
    {
        this.adapter = adapter;
        this.omittedRelations = omittedRelations;
        this.errors = errors;
    }

    /** True for the audit fields Salesforce keeps on every object. */
    private static boolean isAuditField(String name)
    {
        // An exact, case-sensitive match against the five audit field names SforceMetadataAdapter
        // defines.
        return name.equals(SforceMetadataAdapter.createdDateField)
            || name.equals(SforceMetadataAdapter.createdByIdField)
            || name.equals(SforceMetadataAdapter.lastModifiedDateField)
            || name.equals(SforceMetadataAdapter.lastModifiedByIdField)
            || name.equals(SforceMetadataAdapter.systemModstampField);
    }

    void write(List<?> objects, OutputStream out) throws SforceException
    {
        HashSet<String> described = new HashSet<String>();
        for (Object object : objects)
            described.add(((DescribeSObjectResult) object).getName());
        try
        {
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            // The declared encoding matches the writer's; both are UTF-8.
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement(BaseMetadataAdapter.OBJECTS);
            writer.writeNamespace(PREFIX, SforceMetadataAdapter.namespaceUri);
            for (Object object : objects)
                writeObject(writer, (DescribeSObjectResult) object, described);
            writer.writeEndElement();
            writer.writeEndDocument();
            // Flushed but not closed: the caller owns the output stream.
            writer.flush();
        }
        catch (XMLStreamException e)
        {
            throw errors.fromException(e);
        }
    }

    private void writeObject(XMLStreamWriter writer, DescribeSObjectResult object, HashSet<String> described)
        throws XMLStreamException
    {
        writer.writeStartElement(BaseMetadataAdapter.OBJECT);
        writer.writeAttribute(BaseMetadataAdapter.NAME, object.getName());
        // Null values are dropped, so an object without a key prefix gets no key prefix attribute.
        writeSforce(writer, SforceMetadataAdapter.customAttribute, String.valueOf(object.isCustom()));
        writeSforce(writer, SforceMetadataAdapter.keyPrefixAttribute, object.getKeyPrefix());
        writeSforce(writer, SforceMetadataAdapter.canRetrieveAttribute, String.valueOf(object.isRetrieveable()));
        writeSforce(writer, SforceMetadataAdapter.labelAttribute, object.getLabel());

        List<Field> fields = object.getFields();
        for (Field field : fields)
        {
            // Computed once per field, for the type name and for the lookup test below.
            int sqlType = adapter.mapSqlType(field);
            writer.writeEmptyElement(BaseMetadataAdapter.COLUMN);
            writer.writeAttribute(BaseMetadataAdapter.NAME, field.getName());
            // A column's kind is its length: an 18-character text column holds record ids.
            writer.writeAttribute(BaseMetadataAdapter.KIND, String.valueOf(field.getLength()));
            writer.writeAttribute(BaseMetadataAdapter.TYPE, SforceTypeMap.getTypeName(sqlType));
            // The data type code comes from mapSqlTypeCode, separately from the type name.
            writer.writeAttribute(BaseMetadataAdapter.DATA_TYPE, String.valueOf(adapter.mapSqlTypeCode(field)));
            writer.writeAttribute(BaseMetadataAdapter.LENGTH, String.valueOf(field.getLength()));
            writer.writeAttribute(BaseMetadataAdapter.PRECISION, String.valueOf(field.getPrecision()));
            writer.writeAttribute(BaseMetadataAdapter.SCALE, String.valueOf(field.getScale()));
            writer.writeAttribute(BaseMetadataAdapter.NULLABLE, String.valueOf(field.isNillable()));
            writer.writeAttribute(BaseMetadataAdapter.UNIQUE, String.valueOf(field.isUnique()));
            // A null external-id flag is written as false.
            writer.writeAttribute(BaseMetadataAdapter.EXTERNAL_ID, String.valueOf(Boolean.TRUE.equals(field.isExternalId())));
            // A reference that may be empty is a lookup; a required one is master-detail.
            writer.writeAttribute(BaseMetadataAdapter.LOOKUP, String.valueOf(sqlType == 20 && field.isNillable()));
            writeSforce(writer, SforceMetadataAdapter.auditAttribute, String.valueOf(isAuditField(field.getName())));
            writeSforce(writer, SforceMetadataAdapter.customAttribute, String.valueOf(field.isCustom()));
            writeSforce(writer, SforceMetadataAdapter.labelAttribute, field.getLabel());
            writeSforce(writer, SforceMetadataAdapter.defaultAttribute, field.getDefaultValueFormula());
        }

        // A second pass, so all column elements come before any link element in the object.
        for (Field field : fields)
        {
            String relationship = field.getRelationshipName();
            // Only fields that have a relationship name and for which mapSqlType gives the code 20
            // yield links.
            if (relationship == null || adapter.mapSqlType(field) != 20)
                continue;
            List<String> targets = field.getReferenceTo();
            for (String target : targets)
            {
                // Skipping targets outside the described set keeps every link pointing at an
                // object element of this document.
                if (omittedRelations.contains(target) || !described.contains(target))
                    continue;
                // The name suffix depends on all targets, not only the written ones. Relationship
                // Owner pointing at User and Group gives links Owner_User and Owner_Group; with
                // Group omitted, only Owner_User is written, still suffixed.
                writer.writeEmptyElement(BaseMetadataAdapter.LINK);
                // A reference to several objects has a link to each, named apart by the target.
                writer.writeAttribute(BaseMetadataAdapter.NAME,
                    targets.size() == 1 ? relationship : relationship + "_" + target);
                writer.writeAttribute(BaseMetadataAdapter.COLUMN, field.getName());
                writer.writeAttribute(BaseMetadataAdapter.TARGET, target);
                // Keeps the bare relationship name, since the link name may carry a target suffix.
                writeSforce(writer, SforceMetadataAdapter.sforceNameAttribute, relationship);
            }
        }
        writer.writeEndElement();
    }

    private static void writeSforce(XMLStreamWriter writer, String attribute, String value)
        throws XMLStreamException
    {
        if (value != null)
            writer.writeAttribute(PREFIX, SforceMetadataAdapter.namespaceUri, attribute, value);
    }
}
