/*
 * Produces a Database XML document for a data source: write opens the stream, declares the default
 * namespace and version 2, emits a User element and then a Map element, and closes the document.
 * Any XMLStreamException from the underlying writer is rethrown in the adapter's SqlException
 * form.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import com.ibm.fluidquery.mongodbcloud.adapter.AdapterErrors;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.MappedSchema;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.io.OutputStream;
import java.util.List;

/**
 * Writes a Datasource XML document.
 */

public class DataSourceWriter extends IndentingXmlWriter {
	static String revision="$Revision: #1 $";

	public DataSourceWriter(AdapterErrors errors) {
		super(errors);
	}

	public void write(String dataSource, String user, String map, String sessionOptions, String configOptions, List<MappedSchema> mappedSchemas, OutputStream stream) throws SqlException {
		try {
			start(stream);
			startElement("Database");
			writeNamespace(null,"http://xmlns.example/cloud/config");
			intAttribute("version", 2);
			writeUser(user,map);
			writeMap(map,dataSource,sessionOptions,configOptions,mappedSchemas);
			endIndentedElement();
			finish();
		}
		catch(XMLStreamException e) {
			throw AdapterErrors.wrap(e);
		}
	}

	/**
	 * Each attribute call after emptyElement lands on that empty UseSchema element, so the user
	 * gets two schema entries: the map name and PUBLIC.
	 */
	private final void writeUser(String user,String map) throws XMLStreamException {
		startElement("User");
		attribute("name", user);
		attribute("defaultSchema", map);
		emptyElement("UseSchema");
		attribute("name", map);
		emptyElement("UseSchema");
		attribute("name", "PUBLIC");
		endIndentedElement();
	}
	
	private final void writeMap(String map, String dataSource, String sessionOptions, String configOptions, List<MappedSchema> mappedSchemas) throws XMLStreamException {
		startElement("Map");
		attribute("name", map);
		attribute("type",dataSource);
		// ConfigOptions and SessionOptions are written only when non-null and non-empty, so an
		// empty string produces no element.
		if(configOptions!=null && configOptions.length()>0) {
			startElement("ConfigOptions");
			text(configOptions);
			endElement();
		}
		if(sessionOptions!=null && sessionOptions.length()>0) {
			startElement("SessionOptions");
			text(sessionOptions);
			endElement();
		}
		if(mappedSchemas!=null && mappedSchemas.size()>0) {
			startElement("SchemaView");
			intAttribute("version", 2);
			for(MappedSchema schema:mappedSchemas) {
				// Each schema writes its own elements through this writer, so they nest inside
				// SchemaView.
				schema.write(this);
			}
			endIndentedElement();
		}
		endIndentedElement();
	}

}
