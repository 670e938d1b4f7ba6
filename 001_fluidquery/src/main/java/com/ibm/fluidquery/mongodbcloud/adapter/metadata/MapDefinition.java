/*
 * Reads a Map element from a streaming XML reader into a name, a type, option strings and a list
 * of mapped schemas. readMap walks the Map's direct children, and readSchemas parses the
 * SchemaView. readSchemas uses the config options already read to choose identifier casing when
 * the adapter looks up each schema.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ibm.fluidquery.mongodbcloud.adapter.DatabaseAdapter;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.MappedSchema;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.util.ArrayList;

/**
 * Maps the XML Map declaring which mapped schemas export which tables
 */

public class MapDefinition extends MetaDatabaseBase {
	private String type;
	private String sessionOptions;
	private String configOptions;
	private ArrayList<MappedSchema> mappedSchemas;
	private int version=0;
	
	final void readMap(String catalogName, XMLStreamReader in, DatabaseAdapter adapter) throws XMLStreamException, SqlException {
		super.name=in.getAttributeValue(null, "name");
		type=in.getAttributeValue(null, "type");
		int event=in.next();
		while(event!=XMLStreamReader.END_ELEMENT) {
			if(event==XMLStreamReader.START_ELEMENT) {
				String tag=in.getLocalName();
				if(tag.compareTo("ConfigOptions")==0) {
					configOptions=readText(in);
				}
				else if(tag.compareTo("SessionOptions")==0) {
					sessionOptions=readText(in);
				}
				else if(adapter!=null && tag.compareTo("SchemaView")==0) {
					mappedSchemas=readSchemas(in,adapter);
				}
				else {
					// skip the unknown element and all its children
					boolean done=false;
					// Depth counts open elements starting from the unknown one. For <X><Y/></X> it
					// goes 1, then 2 on Y, 1 at Y's end and 0 at X's end, which leaves the reader
					// on X's end tag.
					int depth=1;
					while(!done) {
						event=in.next();
						if(event==XMLStreamReader.START_ELEMENT)  depth++;
						else if(event==XMLStreamReader.END_ELEMENT && 0==--depth) {
							done=true;
						}
					}
				}
			}
			event=in.next();
		}
	}

	final ArrayList<MappedSchema> readSchemas(XMLStreamReader in,DatabaseAdapter adapter) throws XMLStreamException, SqlException {
		version=readIntAttribute(in, null, "version", 0);
		ArrayList<MappedSchema> schemaList=new ArrayList<MappedSchema>();
		boolean uppercaseIdentifiers=true;
		String[] options=configOptions==null ? new String[0] : configOptions.split(";");
		for(int i=0;i<options.length;i++) {
			String option=options[i];
			// Each option splits at its first '=' only. Given "a=1;uppercaseIdentifiers=FALSE",
			// casing is turned off, while an entry with no '=' or with any value other than false
			// keeps the default of true.
			String[] items=option.split("=",2);
			if(items[0].equalsIgnoreCase("uppercaseidentifiers") && 2==items.length) {
				if(items[1].equalsIgnoreCase("false")) {
					uppercaseIdentifiers=false;
				}
			}
		}
		int event=in.next();
		while(event!=XMLStreamReader.END_ELEMENT) {
			if(event==XMLStreamReader.START_ELEMENT) {
				// Every child of SchemaView must be a MappedSchema; the adapter supplies the
				// instance, which then reads its own content.
				expectStart(in,"MappedSchema");
				String name=in.getAttributeValue(null, "name");
				MappedSchema schema=adapter.findSchemaTable(name,uppercaseIdentifiers);
				schema.read(in,adapter);
				schemaList.add(schema);
			}
			event=in.next();
		}
		return schemaList;
	}

	public ArrayList<MappedSchema> getMappedSchemas() {
		return mappedSchemas;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSessionOptions() {
		return sessionOptions;
	}

	public void setSessionOptions(String sessionOptions) {
		this.sessionOptions = sessionOptions;
	}

	public String getConfigOptions() {
		return configOptions;
	}

	public void setConfigOptions(String configOptions) {
		this.configOptions = configOptions;
	}

	public int getVersion() {
		return version;
	}
}
