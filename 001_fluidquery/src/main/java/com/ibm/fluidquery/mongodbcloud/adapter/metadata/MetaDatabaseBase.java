/*
 * Base for every named element of the config, native and schema files: it holds the public name
 * and the StAX reading helpers the subclasses use. The helpers expect the reader to stand on a
 * start tag and either check it, read its attributes with defaults, or move past it.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** A named element of the config, native and schema files, with the helpers that read them. */
public class MetaDatabaseBase {

    public String name;

    public String getName() {
        return name;
    }

    /** Fails unless the reader stands on the start of the named element. */
    protected void expectStart(XMLStreamReader in, String localName) throws XMLStreamException {
        // hasName is true only on element events, so any other event is reported by its numeric
        // code; the exception carries the reader's location.
        if (in.getEventType() != XMLStreamReader.START_ELEMENT || !localName.equals(in.getLocalName())) {
            throw new XMLStreamException("Expected element " + localName + " but found "
                    + (in.hasName() ? in.getLocalName() : "event " + in.getEventType()), in.getLocation());
        }
    }

    protected void findElement(XMLStreamReader in, String localName) throws XMLStreamException {
        // Only checks the current position and does not advance the reader to search for the
        // element.
        expectStart(in, localName);
    }

    protected int readIntAttribute(XMLStreamReader in, String namespace, String attribute, int defaultValue)
            throws XMLStreamException {
        // An absent attribute gives the default; a present one is trimmed before parsing, so " 3 "
        // gives 3.
        String value = in.getAttributeValue(namespace, attribute);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            // A non-numeric value is raised as XMLStreamException with the reader's location
            // rather than as NumberFormatException.
            throw new XMLStreamException("Attribute " + attribute + " is not a number: " + value, in.getLocation());
        }
    }

    protected boolean readBooleanAttribute(XMLStreamReader in, String namespace, String attribute,
            boolean defaultValue) {
        String value = in.getAttributeValue(namespace, attribute);
        // Only an absent attribute gets the default. Boolean.parseBoolean accepts only "true",
        // ignoring case, so a value such as "yes" gives false.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** The text of the element the reader stands on; the reader ends on its end tag. */
    protected String readText(XMLStreamReader in) throws XMLStreamException {
        // getElementText fails if the element has child elements.
        return in.getElementText();
    }

    /** Moves the reader past the rest of the current element, children included. */
    protected void skipElement(XMLStreamReader in) throws XMLStreamException {
        // Assumes the reader stands on the start tag. Example for <Column><Note/></Column>: the
        // Note start tag raises depth to 2, its end tag lowers it to 1, and the Column end tag
        // ends the loop at 0.
        int depth = 1;
        while (depth > 0) {
            int event = in.next();
            if (event == XMLStreamReader.START_ELEMENT) {
                depth++;
            } else if (event == XMLStreamReader.END_ELEMENT) {
                depth--;
            }
        }
    }
}
