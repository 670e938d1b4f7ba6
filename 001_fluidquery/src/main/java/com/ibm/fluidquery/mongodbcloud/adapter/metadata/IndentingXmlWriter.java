/*
 * Writes an indented UTF-8 XML document through a StAX stream writer. A nesting depth picks the
 * line break and tabs written before each start or empty element. Callers call start first, then
 * the element, attribute and text methods, then finish. As StAX requires, attributes must follow
 * their start or empty element before any text or child.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import com.ibm.fluidquery.mongodbcloud.adapter.AdapterErrors;
import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;

import java.io.OutputStream;

public abstract class IndentingXmlWriter {
	static String revision = "$Revision: #1 $";

	private XMLStreamWriter xmlWriter;
	/**
	 * Indexes INDENTS, so only depths 0 to 7 can be indented; a start or empty element at depth 8
	 * fails on the array lookup.
	 */
	private int depth;
	protected final AdapterErrors adapter;

	/*
	 * A line break followed by the indentation for each nesting depth.
	 */
	private static final String [] INDENTS = {
		"\n",
		"\n\t",
		"\n\t\t",
		"\n\t\t\t",
		"\n\t\t\t\t",
		"\n\t\t\t\t\t",
		"\n\t\t\t\t\t\t",
		"\n\t\t\t\t\t\t\t"
	};

	public IndentingXmlWriter(AdapterErrors adapter) {
		this.adapter = adapter;
	}

	/**
	 * Until this runs, xmlWriter is null, so every other method needs it called first.
	 */
	public void start(OutputStream stream) throws XMLStreamException {
		this.xmlWriter = BaseSession.newXmlOutputFactory().
			createXMLStreamWriter(stream, "UTF-8");
		this.xmlWriter.writeStartDocument();
	}

	public void setDefaultNamespace(String uri) throws XMLStreamException {
		xmlWriter.setDefaultNamespace(uri);
	}

	public void writeNamespace(String prefix, String uri) throws XMLStreamException {
		xmlWriter.writeNamespace(prefix, uri);
	}

	public void startElement(String name) throws XMLStreamException {
		// The root, at depth 0, gets only "\n"; its children, after the increment, get "\n\t".
		xmlWriter.writeCharacters(INDENTS[depth]);
		xmlWriter.writeStartElement(name);
		++depth;
	}

	public void endElement() throws XMLStreamException {
		// No whitespace is written, so the closing tag stays on the line of its text content.
		--depth;
		xmlWriter.writeEndElement();
	}

	public void endIndentedElement() throws XMLStreamException {
		// Decrementing first aligns the closing tag with its start tag: an element opened at depth
		// 1 closes after "\n\t".
		--depth;
		xmlWriter.writeCharacters(INDENTS[depth]);
		xmlWriter.writeEndElement();
	}

	public void emptyElement(String name) throws XMLStreamException {
		// Depth is unchanged because an empty element has no children.
		xmlWriter.writeCharacters(INDENTS[depth]);
		xmlWriter.writeEmptyElement(name);
	}

	public void attribute(String name, String value) throws XMLStreamException {
		xmlWriter.writeAttribute(name, value);
	}

	public void attributeNs(String prefix, String namespaceUri, String localName, String value) throws XMLStreamException {
		xmlWriter.writeAttribute(prefix, namespaceUri, localName, value);
	}

	public void booleanAttributeNs(String prefix, String namespaceUri, String localName, boolean value) throws XMLStreamException {
		xmlWriter.writeAttribute(prefix, namespaceUri, localName,
				value ? "true" : "false");
	}

	public void intAttributeNs(String prefix, String namespaceUri, String localName, int value) throws XMLStreamException {
		xmlWriter.writeAttribute(prefix, namespaceUri, localName, Integer.toString(value));
	}

	public void intAttribute(String name, int value) throws XMLStreamException {
		xmlWriter.writeAttribute(name, Integer.toString(value));
	}

	public void booleanAttribute(String name, boolean value) throws XMLStreamException {
		xmlWriter.writeAttribute(name, value ? "true" : "false");
	}

	public void text(String value) throws XMLStreamException {
		xmlWriter.writeCharacters(value);
	}

	public void finish() throws XMLStreamException {
		// Writes end tags for any elements still open; closing the StAX writer leaves the caller's
		// OutputStream open.
		xmlWriter.writeEndDocument();
		xmlWriter.flush();
		xmlWriter.close();		
	}
}
