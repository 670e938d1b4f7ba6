/*
 * Requests the report list under the cookie session and collects each report element into tables
 * as an SforceTableDefinition, with the id as primary path and the parameters attribute as the
 * follow-up flag. The whole reply is first buffered and trimmed as text, so a reply that is not a
 * list can be reported with its own text. Only then is it parsed as XML.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.AdapterConnection;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataColumnList;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the list of reports, &lt;reports&gt; holding a &lt;report name id parameters/&gt; per
 * report (parameters="true" when its parameters come from its form), into report definitions. A
 * reply that is no list is an error message, such as "Session timed out" for a lost session.
 */
final class TypeSpecLoader extends RequestBase
{
    /**
     * Relative, with no leading slash, because buildUrl appends it to a base that ends in '/'.
     */
    static final String LIST_PATH = "servlet/servlet.ReportList";

    /**
     * Grows with each parseResponse call; nothing here clears it.
     */
    final ArrayList<MetadataColumnList> tables = new ArrayList<MetadataColumnList>();

    TypeSpecLoader(ErrorFactory errorFactory)
    {
        super(errorFactory);
    }

    @Override
    String requestName()
    {
        return "GET REPORT LIST";
    }

    @Override
    String buildUrl(String basePath)
    {
        return basePath + LIST_PATH;
    }

    @Override
    boolean usesCookieSession()
    {
        return true;
    }

    @Override
    void parseResponse(InputStream reply) throws SforceException
    {
        String text;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // InputStream.transferTo needs Java 9 or later.
            reply.transferTo(bytes);
            text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        }
        catch (IOException e)
        {
            throw errorFactory.fromIOException(e);
        }
        // A substring check: any reply containing "<reports" is parsed as a list, and every other
        // reply becomes the error message in full.
        if (!text.contains("<reports"))
            throw errorFactory.reportListError(text);
        try
        {
            XMLStreamReader reader = AdapterConnection.xmlInputFactory().createXMLStreamReader(new StringReader(text));
            while (reader.hasNext())
            {
                // Report elements are read at any depth; a missing name or id gives null, and a
                // parameters value other than "true" in any case gives false.
                if (reader.next() == XMLStreamReader.START_ELEMENT && reader.getLocalName().equals("report"))
                    tables.add(new SforceTableDefinition(reader.getAttributeValue(null, "name"),
                        reader.getAttributeValue(null, "id"),
                        Boolean.parseBoolean(reader.getAttributeValue(null, "parameters"))));
            }
            reader.close();
        }
        catch (XMLStreamException e)
        {
            throw errorFactory.fromException(e);
        }
    }
}
