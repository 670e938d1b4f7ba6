/*
 * Produces JDBC getTables rows by listing schemas and then their tables with name queries, plus
 * one metadata query per table. On its first call next() picks the schema list; it then walks each
 * schema's tables and returns after the first table whose metadata has rows, keeping that table's
 * schema, name, type and comment in fields that getValue() reads. While walking, the connection's
 * current database is switched to each schema and put back when the listing ends or a SQLException
 * escapes.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.StringValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.Arguments;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class TableMetaCursor extends RowCursor {

static private String footprint="$Revision: #3 $";
Arguments inputs;

ArrayList<String> rowLabels;
ArrayList<String> rowTypes;
ArrayList<String> rowValues;

Statement statement;
SparkSQLImplConnection sparkConnection;
String savedCatalog;
/**
 * One holder serves every column, so each getValue() overwrites the previous result; the row
 * argument is ignored.
 */
StringValue valueHolder;

int schemaCount;
int schemaIndex;
ArrayList<String> schemaNames;

String currentSchema;
int tableCount;
int tableIndex;
ArrayList<String> tableNames;

String currentTable;
String tableType;
String tableComment;

boolean schemaPending; 


TableMetaCursor(
		ConnectionContext holder,
		Arguments inputs){
	super(holder);
	this.schemaNames = new ArrayList<String>();
	this.tableNames = new ArrayList<String>();
	this.rowLabels = new ArrayList<String>();
	this.rowTypes = new ArrayList<String>();
	this.rowValues = new ArrayList<String>();
		
	this.sparkConnection = (SparkSQLImplConnection)holder.connection;
	this.inputs = inputs;
	schemaPending = true;
	
	schemaCount = 0;
	tableCount = 0;
	valueHolder = new StringValue();
	super.type = 4;
	}



@Override
public ColumnValue getValue(int column, int row) 
	throws SQLException{
	switch (column){
	case 2:
		valueHolder.setString(currentSchema);
		break;
	case 3:
		valueHolder.setString(currentTable);
		break;
	case 4:
		valueHolder.setString(tableType);
		break;
	case 5:
		valueHolder.setString(tableComment);
		break;
	default:
		valueHolder.setNull();
		break;
		}
	return valueHolder;
	}

 
@Override
public boolean next(int maxRows)
	throws SQLException{
	if (super.closed) return false;
	try{
		String catalogText = (String)inputs.get(1);
		if ("".equals(catalogText)){
			// an empty catalog is treated as no catalog
			inputs.remove(1);
			}

		// Cleared on each call, so a table without a type row or comment row reports null.
		tableType=null;
		tableComment=null;

		String pattern;

		if (schemaPending){
			pattern = (String)inputs.get(2);
			statement = sparkConnection.jdbcConnection.createStatement();
			schemaPending = false; 
			savedCatalog = sparkConnection.database;

			// The schema list is the default schema when the connection uses one and the pattern
			// is null or "%", the matching names when the pattern is null or contains % or _, and
			// otherwise the pattern itself taken literally.
			if (sparkConnection.useDefaultSchema && 
					(pattern == null || pattern.equals("%"))) {
				schemaNames.add (sparkConnection.getDefaultSchema());
				schemaCount=1;
			} else if (pattern == null || pattern.contains("%") || pattern.contains("_")) {
				schemaCount = fetchFilteredNames("schemas", this.schemaNames, pattern, inputs.getBoolean(2));
			} else {
				schemaNames.add (pattern);
				schemaCount=1;			
			}

			schemaIndex = 0;
			}
		while (true){
			// get table names of the next schema
			if (null==currentSchema){
				if (schemaIndex>=schemaCount) break;
				String tableNamePattern = (String)inputs.get(3);
				boolean namePatternUnderscore=inputs.getBoolean(3);
				
				tableNames.clear();
				currentSchema = schemaNames.get(schemaIndex++);
				sparkConnection.database = currentSchema;
				// Table names follow the same rule: a null or wildcard pattern is matched within
				// the schema, and any other name is passed through as the only table.
				if (null==tableNamePattern || tableNamePattern.contains("%") || tableNamePattern.contains("_")) {
					tableCount = fetchFilteredNames("tables", this.tableNames, tableNamePattern, namePatternUnderscore);
					} else {
					tableNames.add(tableNamePattern); // Pass name  through
					tableCount = 1;
					}
				tableIndex=0;
				}

			if (tableIndex < tableCount){
				currentTable = tableNames.get(tableIndex++);
				int rowCount = fetchMetadata(currentTable, rowLabels, rowTypes, rowValues, true);
				// A "Table ... does not exist" reply drops the rest of this schema's tables and
				// moves on to the next schema.
				if ((0<rowCount) && (rowLabels.get(0).startsWith("Table ")) && (rowLabels.get(0).endsWith(" does not exist"))) {
					currentSchema = null;
					continue;
				}
				// A table whose metadata is empty is skipped, and the loop takes the next table.
				if (0<rowCount){
					for (int i = 0; i<rowCount; i++){
						String label = rowLabels.get(i);
						if ("Table Type:".equals(label)){
							tableType = rowTypes.get(i);
							// INDEX_TABLE maps to SYSTEM TABLE, VIRTUAL_VIEW to VIEW, and every
							// other type to TABLE.
							if ("INDEX_TABLE".equals(tableType)){
								tableType="SYSTEM TABLE";
								}
							else if ("VIRTUAL_VIEW".equals(tableType)){
								tableType="VIEW";
								}
							else tableType="TABLE";
							}
						else if ("".equals(label) && ("comment".equals(rowTypes.get(i)))){
							// The comment is the value of the row that has an empty label and the
							// type "comment".
							tableComment = rowValues.get(i);
							}
						}
					return true;
					}
				}
			else {
				// Once this schema's tables are used up, clearing currentSchema makes the loop
				// load the next schema or end.
				currentSchema=null;
				}
			}
		}
	catch (SQLException e){
		// The saved database is restored on failure, as on normal end, before the exception is
		// rethrown.
		sparkConnection.database = savedCatalog;
		throw(e);
		}
	sparkConnection.database = savedCatalog;
	return false;
	}

@Override
public void close () throws SQLException{
	if (super.closed) return;
	super.closed=true;
	// Releases the statement opened on the first next(); later close() calls do nothing.
	if (statement != null) statement.close();
	}
	

}
