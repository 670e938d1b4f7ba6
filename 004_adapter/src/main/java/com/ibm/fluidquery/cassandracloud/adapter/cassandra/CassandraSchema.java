/*
 * Schema metadata for one keyspace, filled either from table definitions through loadTables or
 * from saved XML. On the XML path the schema name is registered in the shared schema cache so it
 * can be resolved later.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.Metadata;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.NameMapper;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.SchemaMetadata;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.TableMetadata;

import java.util.ArrayList;
import java.util.HashMap;

public class CassandraSchema extends SchemaMetadata {

        CassandraSchema(Metadata metadata, boolean generate) {
		super(metadata);
		this.generate = generate;
	}

	/**
	 * Serialize this schema in XML format
	 *
	 * @param writer
	 *            Writes XML output
	 */
	@Override
	protected void writeAttributes(XMLStreamWriter writer) throws XMLStreamException {
		// no attributes to write
	}

	/**
	 * Reconstruct this schema from a stream of XML-serialized state
	 *
	 * @param reader
	 *            Reads XML input
	 */
	@Override
	protected void readAttributes(XMLStreamReader reader) throws XMLStreamException {
		// Registers the schema with no table or column, after the superclass has read its name.
		super.readAttributes(reader);
		((CassandraMetadata) metadata).schemaCache.register(this.name, null, null);
	}

	@Override
	protected TableMetadata createTable() {
		return new CassandraTable(this);
	}

	/**
	 * Replaces the table list with one CassandraTable per name, in sortedNames order. Definitions
	 * are looked up under the mapped schema name, a dot and the mapped table name, so outTables
	 * must use that key for every name; a missing key yields a null definition.
	 */
	final void loadTables(String keyspace, ArrayList<String> sortedNames, HashMap<String, TableDefinition> outTables, NameMapper nameMapper) {
		this.name = keyspace;
		TableDefinition outTable;
		CassandraTable table;
		ArrayList<TableMetadata> tables = new ArrayList<TableMetadata>();
		for (String name: sortedNames) {
			outTable = outTables.get(nameMapper.mapSchemaName(keyspace) + '.' + nameMapper.mapTableName(keyspace, name));
			table = new CassandraTable(this);
			table.loadFromDefinition(outTable, nameMapper);
			tables.add(table);
		}
		this.setTables(tables);
	}

}
