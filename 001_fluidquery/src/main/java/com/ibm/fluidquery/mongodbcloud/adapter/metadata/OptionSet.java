/*
 * Holds one named set of string options. readFrom fills it from an OptionSet element whose
 * children must all be Option elements, and writeTo writes the same shape back in the order the
 * options were first added.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import java.util.LinkedHashMap;

/** A named set of options of the native file: OptionSet name=.. holding Option name=.. value=... */
public class OptionSet extends MetaDatabaseBase {

    /**
     * LinkedHashMap keeps insertion order for writeTo. A repeated option name replaces the value
     * but keeps its first position.
     */
    private final LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();

    public String get(String option) {
        return options.get(option);
    }

    public void put(String option, String value) {
        options.put(option, value);
    }

    public void readFrom(XMLStreamReader in) throws XMLStreamException {
        name = in.getAttributeValue(null, "name");
        int event = in.next();
        while (event != XMLStreamReader.END_ELEMENT) {
            if (event == XMLStreamReader.START_ELEMENT) {
                // A child that is not an Option element makes reading fail with its location.
                expectStart(in, "Option");
                options.put(in.getAttributeValue(null, "name"), in.getAttributeValue(null, "value"));
                skipElement(in);
            }
            event = in.next();
        }
    }

    public void writeTo(XMLStreamWriter out) throws XMLStreamException {
        out.writeStartElement("OptionSet");
        out.writeAttribute("name", name);
        for (java.util.Map.Entry<String, String> option : options.entrySet()) {
            // writeAttribute after writeEmptyElement attaches the attributes to that empty Option
            // element.
            out.writeEmptyElement("Option");
            out.writeAttribute("name", option.getKey());
            out.writeAttribute("value", option.getValue());
        }
        out.writeEndElement();
    }
}
