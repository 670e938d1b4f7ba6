/*
 * Holds a table definition parsed from a CREATE TABLE column list and turns it into Salesforce
 * metadata for a custom object. setObjectName keeps the name with a "__c" suffix, and parseColumns
 * fills the column list with SforceFieldDefinition entries. getCustomFields, buildCustomObject and
 * findNameField read those columns back and cast each one to SforceFieldDefinition, so the columns
 * must come from parseColumns. The two static methods go the other way: they render the
 * TableMetadata of an existing custom object as CREATE TABLE or CREATE NATIVE TABLE text, and
 * return an empty string for any non-custom object.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.AdapterBase2;
import com.ibm.fluidquery.sforcecloud.adapter.AdapterConnection;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.BaseMetadataAdapter;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataContext;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.TableMetadata;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.ibm.fluidquery.sforcecloud.sql.SqlTokenizer;
import com.sforce.soap._2006._04.metadata.CustomField;
import com.sforce.soap._2006._04.metadata.CustomObject;
import com.sforce.soap._2006._04.metadata.DeploymentStatus;
import com.sforce.soap._2006._04.metadata.FieldType;
import com.sforce.soap._2006._04.metadata.SharingModel;

import java.util.ArrayList;

public class CustomObjectTable extends AdapterBase2 {
	static String revision = "$Revision: #1 $";

	MetadataContext schema;
	String objectName;

	/**
	 * Only the metadata context is stored here; getSchema later reaches the metadata adapter
	 * through it.
	 */
	CustomObjectTable(MetadataContext schema) {
		this.schema = schema;
	}

	@Override
	public String getObjectName() {
		return objectName;
	}

	@Override
	public void setObjectName(String objectName) {
		// The superclass receives the name as given, while this class keeps a suffixed copy for
		// getObjectName, e.g. "Orders" becomes "Orders__c" and "Orders__c" stays unchanged.
		super.setObjectName(objectName);
		if (!objectName.endsWith("__c")) {
			this.objectName = objectName + "__c";
		} else {
			this.objectName = objectName;
		}
	}

	@Override
	public void parseColumns(AdapterConnection connection, SqlTokenizer reader) throws SforceException {
		// Reads a parenthesised, comma-separated list in which each entry starts with a name that
		// is passed with the reader to parseColumnDefinition; the loop goes on while the token
		// after an entry is ",".
		reader.expect("(");

		do {
			SforceFieldDefinition fieldDef = new SforceFieldDefinition();
			fieldDef.parseColumnDefinition(connection, this, reader.nextName(), reader);
			addColumn(fieldDef);
		} while ((reader.nextToken()).equals(","));
		
		// The token that ended the list is read again as its closing parenthesis.
		reader.pushBack();
		reader.expect(")");
	}

	/**
	 * Foreign-key columns are skipped, so the list holds only the remaining columns' CustomField
	 * objects, in column order.
	 */
	final ArrayList<CustomField> getCustomFields() {
		ArrayList<CustomField> list = new ArrayList<CustomField>();
		int count = getColumnCount();
		for (int index=0; index<count; index++) {
			SforceFieldDefinition fieldDef = (SforceFieldDefinition)getColumn(index);
			if (!fieldDef.foreignKey) {
				list.add(fieldDef.getCustomField());
			}
		}
		return list;
	}
	
	/**
	 * The object is built with a single name field labelled "Name" of type TEXT. It switches to
	 * AUTO_NUMBER only when findNameField returns a column whose CustomField type is AUTO_NUMBER,
	 * and then copies that column's starting number when it is not null. The plural label just
	 * appends "s", so a base name of "Order" gives "Orders".
	 */
	final CustomObject buildCustomObject() {
		CustomObject custom = new CustomObject();
		custom.setFullName(getObjectName());
		custom.setDeploymentStatus(DeploymentStatus.DEPLOYED);
		custom.setEnableActivities(true);
		final String baseName = getBaseName();
		custom.setLabel(baseName);
		custom.setPluralLabel(baseName+"s");
		custom.setSharingModel(SharingModel.READ_WRITE);
		CustomField nameField = new CustomField();
		nameField.setLabel("Name");
		nameField.setFullName(custom.getFullName());
		nameField.setType(FieldType.TEXT);
		SforceFieldDefinition fieldDef = findNameField();
		if (fieldDef != null) {
			CustomField field = fieldDef.getCustomField();
			if (field.getType() == FieldType.AUTO_NUMBER) {
				nameField.setType(FieldType.AUTO_NUMBER);
				Integer number = field.getStartingNumber();
				if (number != null) {
					nameField.setStartingNumber(number);
					
				}
			}
		}
		custom.setNameField(nameField);
		return custom;
	}

	/**
	 * Returns the first column flagged autoNumber, or null when no column is flagged, so any later
	 * flagged columns have no effect on the name field.
	 */
	final SforceFieldDefinition findNameField() {
		int count = getColumnCount();
		for (int index=0; index<count; index++) {
			SforceFieldDefinition field = (SforceFieldDefinition)getColumn(index);
			if (field.autoNumber) {
				return field;
			}
		}
		return null;
	}

	
	/**
	 * All column definitions come first, separated by ", ", and then each column's constraint text
	 * is appended inside the same parentheses. For example, columns A and B give "CREATE TABLE T
	 * (" + A + ", " + B + constraints + ")".
	 */
	static String createTableSql(TableMetadata tm) throws SforceException {
		StringBuilder buffer = new StringBuilder();
		SforceObjectMetadata objectMetadata = (SforceObjectMetadata)tm.getEntity();

		//-----------------------------------------------------------------
		// Generate the SQL for create table.
		//-----------------------------------------------------------------
		if (objectMetadata.isCustom()) {
			buffer.append("CREATE");
			buffer.append(" ");
			buffer.append("TABLE");
			buffer.append(" ");
			buffer.append(tm.getTableName());
			buffer.append(" ");
			buffer.append("(");
			int columnCount = tm.getColumnCount();
			boolean first = true;
			for (int columnNumber=0; columnNumber<columnCount; columnNumber++) {
				ColumnMetadata cm = tm.getColumn(columnNumber);
				if (first) {
					first = false;
				} else {
					buffer.append(", ");
				}
				SforceFieldDefinition.appendColumnSql(buffer, cm);
			}
			for (int columnNumber=0; columnNumber<columnCount; columnNumber++) {
				ColumnMetadata cm = tm.getColumn(columnNumber);
				SforceFieldDefinition.appendConstraintSql(buffer, cm);
			}
			buffer.append(")");
		}
		
		return buffer.toString();
	}

	static String createNativeTableSql(TableMetadata tm) throws SforceException {
		StringBuilder buffer = new StringBuilder();
		SforceObjectMetadata objectMetadata = (SforceObjectMetadata)tm.getEntity();

		//-----------------------------------------------------------------
		// Generate the SQL to create the native table.
		//-----------------------------------------------------------------
		if (objectMetadata.isCustom()) {
			buffer.append("CREATE");
			buffer.append(" ");
			buffer.append("NATIVE");
			buffer.append(" ");
			buffer.append("TABLE");
			buffer.append(" ");
			buffer.append(tm.getTableName());
			buffer.append(" ");
			buffer.append("(");
			int columnCount = tm.getColumnCount();
			boolean first = true;
			for (int columnNumber=0; columnNumber<columnCount; columnNumber++) {
				ColumnMetadata cm = tm.getColumn(columnNumber);
				SforceColumnInfo fieldInfo = (SforceColumnInfo)cm.getColumnInfo();
				// Only the "Name" column and columns whose info reports isCustom are written, so
				// the first flag tracks the first written column, not column 0.
				if (fieldInfo.getName().equals("Name") || fieldInfo.isCustom()) {
					if (first) {
						first = false;
					} else {
						buffer.append(", ");
					}
					SforceFieldDefinition.appendAlterColumnSql(buffer, cm);
				}
			}
			buffer.append(")");
		}
		
		return buffer.toString();
	}

	@Override
	public BaseMetadataAdapter getSchema() {
		// Resolved on each call through the context given to the constructor rather than cached.
		return schema.getAdapter().getMetadataAdapter();
	}
}
