/*
 * Decorates an XMLStreamWriter so its output comes out indented. Before each start or empty
 * element it writes a newline and one tab per open element to the wrapped writer as character
 * data. Before an end tag it does the same only when that element had child elements. Two fields
 * carry this state between calls: depth counts the open elements, and childWritten records whether
 * the last element call at the current level finished an element. Every other call passes straight
 * to the wrapped writer, so attributes, text and document start and end are not changed.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/** Puts each element of the wrapped writer on its own line, indented by a tab a level. */
public class XmlStreamWrapper implements XMLStreamWriter {

    /**
     * Writer that receives every call, including the indentation text.
     */
    private final XMLStreamWriter out;

    /**
     * Number of start elements written and not yet ended; indent writes this many tabs.
     */
    private int depth;

    /**
     * True when the last element call was an empty or end element, so the enclosing element's end
     * tag needs its own line; a start element clears it because its content has not begun.
     */
    private boolean childWritten;

    public XmlStreamWrapper(XMLStreamWriter out) {
        this.out = out;
    }

    /**
     * Builds a newline and then depth tabs, and writes them as characters; at depth 2 the text is
     * a newline followed by two tabs.
     */
    private void indent() throws XMLStreamException {
        StringBuilder text = new StringBuilder("\n");
        for (int i = 0; i < depth; i++) {
            text.append('\t');
        }
        out.writeCharacters(text.toString());
    }

    /**
     * Indents at the parent's depth before the tag, then raises depth so that children sit one tab
     * deeper. Clearing childWritten lets an element holding only text close on the same line, as
     * in <a>x</a>.
     */
    @Override
    public void writeStartElement(String localName) throws XMLStreamException {
        indent();
        out.writeStartElement(localName);
        depth++;
        childWritten = false;
    }

    @Override
    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
        indent();
        out.writeStartElement(namespaceURI, localName);
        depth++;
        childWritten = false;
    }

    @Override
    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        indent();
        out.writeStartElement(prefix, localName, namespaceURI);
        depth++;
        childWritten = false;
    }

    /**
     * An empty element opens no level, so depth stays the same, but it still counts as a child of
     * the enclosing element.
     */
    @Override
    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
        indent();
        out.writeEmptyElement(namespaceURI, localName);
        childWritten = true;
    }

    @Override
    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        indent();
        out.writeEmptyElement(prefix, localName, namespaceURI);
        childWritten = true;
    }

    @Override
    public void writeEmptyElement(String localName) throws XMLStreamException {
        indent();
        out.writeEmptyElement(localName);
        childWritten = true;
    }

    /**
     * Lowers depth first so the end tag lines up with its start tag. The newline comes only after
     * a child element: <a><b/></a> puts </a> on a new line, while <a>x</a> stays on one line.
     * Setting childWritten afterwards puts the parent's own end tag on a new line in turn.
     */
    @Override
    public void writeEndElement() throws XMLStreamException {
        depth--;
        if (childWritten) {
            indent();
        }
        out.writeEndElement();
        childWritten = true;
    }

    @Override
    public void writeEndDocument() throws XMLStreamException {
        out.writeEndDocument();
    }

    @Override
    public void close() throws XMLStreamException {
        out.close();
    }

    @Override
    public void flush() throws XMLStreamException {
        out.flush();
    }

    /**
     * Attributes, namespaces and text leave depth and childWritten alone, so text content never
     * counts as a child element.
     */
    @Override
    public void writeAttribute(String localName, String value) throws XMLStreamException {
        out.writeAttribute(localName, value);
    }

    @Override
    public void writeAttribute(String prefix, String namespaceURI, String localName, String value)
            throws XMLStreamException {
        out.writeAttribute(prefix, namespaceURI, localName, value);
    }

    @Override
    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
        out.writeAttribute(namespaceURI, localName, value);
    }

    @Override
    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
        out.writeNamespace(prefix, namespaceURI);
    }

    @Override
    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
        out.writeDefaultNamespace(namespaceURI);
    }

    @Override
    public void writeComment(String data) throws XMLStreamException {
        out.writeComment(data);
    }

    @Override
    public void writeProcessingInstruction(String target) throws XMLStreamException {
        out.writeProcessingInstruction(target);
    }

    @Override
    public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
        out.writeProcessingInstruction(target, data);
    }

    @Override
    public void writeCData(String data) throws XMLStreamException {
        out.writeCData(data);
    }

    @Override
    public void writeDTD(String dtd) throws XMLStreamException {
        out.writeDTD(dtd);
    }

    @Override
    public void writeEntityRef(String name) throws XMLStreamException {
        out.writeEntityRef(name);
    }

    @Override
    public void writeStartDocument() throws XMLStreamException {
        out.writeStartDocument();
    }

    @Override
    public void writeStartDocument(String version) throws XMLStreamException {
        out.writeStartDocument(version);
    }

    @Override
    public void writeStartDocument(String encoding, String version) throws XMLStreamException {
        out.writeStartDocument(encoding, version);
    }

    @Override
    public void writeCharacters(String text) throws XMLStreamException {
        out.writeCharacters(text);
    }

    @Override
    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
        out.writeCharacters(text, start, len);
    }

    @Override
    public String getPrefix(String uri) throws XMLStreamException {
        return out.getPrefix(uri);
    }

    @Override
    public void setPrefix(String prefix, String uri) throws XMLStreamException {
        out.setPrefix(prefix, uri);
    }

    @Override
    public void setDefaultNamespace(String uri) throws XMLStreamException {
        out.setDefaultNamespace(uri);
    }

    @Override
    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
        out.setNamespaceContext(context);
    }

    @Override
    public NamespaceContext getNamespaceContext() {
        return out.getNamespaceContext();
    }

    @Override
    public Object getProperty(String name) {
        return out.getProperty(name);
    }
}
