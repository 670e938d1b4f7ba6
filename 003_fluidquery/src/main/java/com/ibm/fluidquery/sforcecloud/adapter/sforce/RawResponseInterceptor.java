/*
 * Rewrites, in place, the records of a query, queryAll, queryMore or retrieve response inside
 * Apache CXF's post-logical phase, once the reply has been unmarshalled into objects.
 * handleMessage unwraps each response to its result, and convert walks a record's open field list.
 * toValue decides each element's value, recursing through toRecord into related records and
 * child-query records. Leaf text is offered to the handlers in the order they were added, and the
 * first non-null value wins.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.sforce.soap.partner.QueryAllResponse;
import com.sforce.soap.partner.QueryMoreResponse;
import com.sforce.soap.partner.QueryResponse;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.RetrieveResponse;
import com.sforce.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.JAXBElement;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns the field elements of the records a query or retrieve answers into values: a nil field
 * into null, a related record (an element with children) into a nested SObject, a child query
 * into a QueryResult, and text into the value of the field's column type as the registered
 * handlers give it (text when none knows the field).
 */
final class RawResponseInterceptor extends AbstractPhaseInterceptor<Message>
{
    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

    /**
     * A copy-on-write list, so a handler can be added while another thread iterates over a
     * snapshot during conversion.
     */
    private final List<ResponseHandler> handlers = new CopyOnWriteArrayList<ResponseHandler>();

    RawResponseInterceptor()
    {
        super(Phase.POST_LOGICAL);
    }

    void addHandler(ResponseHandler handler)
    {
        // A handler equal to one already added is not added again, so it is asked only once per
        // field.
        if (!handlers.contains(handler))
            handlers.add(handler);
    }

    @Override
    public void handleMessage(Message message)
    {
        List<?> contents = message.getContent(List.class);
        // Messages with no unmarshalled list are left alone.
        if (contents == null)
            return;
        for (Object content : contents)
        {
            if (content instanceof QueryResponse)
                content = ((QueryResponse) content).getResult();
            else if (content instanceof QueryAllResponse)
                content = ((QueryAllResponse) content).getResult();
            else if (content instanceof QueryMoreResponse)
                content = ((QueryMoreResponse) content).getResult();
            else if (content instanceof RetrieveResponse)
                content = ((RetrieveResponse) content).getResult();
            // A retrieve result is a list; items in it that are not SObjects are skipped.
            if (content instanceof QueryResult)
                convertRecords(((QueryResult) content).getRecords());
            else if (content instanceof List)
                convertRecords((List<?>) content);
        }
    }

    private void convertRecords(List<?> records)
    {
        for (Object record : records)
            if (record instanceof SObject)
                convert((SObject) record);
    }

    /** Replaces the record's field elements by their values, in place and in order. */
    private void convert(SObject record)
    {
        // The record's own field list, changed in place so field positions stay as they were.
        List<Object> fields = record.getAny();
        for (int i = 0; i < fields.size(); i++)
        {
            Object field = fields.get(i);
            if (field instanceof JAXBElement)
                field = ((JAXBElement<?>) field).getValue();
            // Anything that is not a DOM element, such as a value converted before, is kept as it
            // is.
            if (field instanceof Element)
                field = toValue(record.getType(), (Element) field);
            fields.set(i, field);
        }
    }

    private Object toValue(String objectType, Element field)
    {
        // A nil field is null even if it has children.
        if ("true".equals(field.getAttributeNS(XSI_NS, "nil")))
            return null;
        ArrayList<Element> children = children(field);
        if (children.isEmpty())
        {
            String text = field.getTextContent();
            for (ResponseHandler handler : handlers)
            {
                // Each handler gets the record type, the field's local name and its text. With two
                // handlers where the first returns null for the field, the second's value is used;
                // when none answers, the raw text, possibly empty, is kept.
                Object value = handler.toValue(objectType, field.getLocalName(), text);
                if (value != null)
                    return value;
            }
            return text;
        }
        // Without an xsi:type attribute, getAttributeNS gives an empty string, so such an element
        // with children is read as a related record.
        if (field.getAttributeNS(XSI_NS, "type").endsWith("QueryResult"))
        {
            QueryResult result = new QueryResult();
            for (Element child : children)
            {
                String name = child.getLocalName();
                // Only done, queryLocator, size and records are read. size is trimmed before
                // parsing, and other children are ignored.
                if (name.equals("done"))
                    result.setDone(Boolean.parseBoolean(child.getTextContent()));
                else if (name.equals("queryLocator"))
                    result.setQueryLocator(child.getTextContent());
                else if (name.equals("size"))
                    result.setSize(Integer.parseInt(child.getTextContent().trim()));
                else if (name.equals("records"))
                    result.getRecords().add(toRecord(child, children(child)));
            }
            return result;
        }
        return toRecord(field, children);
    }

    private static ArrayList<Element> children(Element element)
    {
        ArrayList<Element> children = new ArrayList<Element>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
            if (child instanceof Element)
                children.add((Element) child);
        return children;
    }

    /** A related record: its type, then its fields converted. */
    private SObject toRecord(Element element, List<Element> children)
    {
        SObject record = new SObject();
        for (Element child : children)
        {
            String name = child.getLocalName();
            // Only the first type child names the record. That type is then passed down as the
            // object type for the record's own fields.
            if (name.equals("type") && record.getType() == null)
                record.setType(child.getTextContent());
            else
                record.getAny().add(child);
        }
        // Converting the new record turns its copied elements into values, recursing into deeper
        // relations.
        convert(record);
        return record;
    }
}
