/*
 * Carries out the metadata changes behind DDL for custom objects through the SforceAdapter it is
 * given. It creates an object with its fields, adds or drops a single field, replaces a field with
 * a lookup or master-detail relationship, and drops objects, optionally with their custom
 * children. Every remote createMetadata or deleteMetadata call that returns false becomes an
 * SforceException, and the create paths then call grantFieldAccess for the new fields. Each method
 * returns a map from names to integer codes, or fills the map passed to it in the case of
 * dropObject, naming the objects and fields affected by the change.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.FilterMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataLink;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.TableMetadata;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.sforce.soap._2006._04.metadata.CustomField;
import com.sforce.soap._2006._04.metadata.CustomObject;
import com.sforce.soap._2006._04.metadata.FieldType;

import java.util.ArrayList;
import java.util.HashMap;

class MetadataOperations {
	private static String revision = "$Revision: #2 $";

	/**
	 * Checked against the number of non-foreign-key fields before any remote call, so a table that
	 * is too wide fails without creating anything.
	 */
	private static final int MAX_FIELDS = 500;

	/**
	 * More than three fields with isExternalId true are rejected, also before any remote call.
	 */
	private static final int MAX_EXTERNAL_IDS = 3;
	
	private SforceAdapter metadataClient;
	
	MetadataOperations(SforceAdapter metadataClient) {
		this.metadataClient = metadataClient;
	}

	/**
	 * The steps run in a fixed order. First both limits are validated, then the call budget is
	 * set, then the bare object is created, then the fields are created in batches, and finally
	 * field access is granted. Only the steps after the object exists are covered by the rollback.
	 */
	final HashMap<String, Integer> createObject(CustomObjectTable cot) throws SforceException {
		//-----------------------------------------------------------------
		// Get all of the field definitions.
		//-----------------------------------------------------------------
		ArrayList<CustomField> fields = cot.getCustomFields();
		
		//-----------------------------------------------------------------
		// Check the number of fields and external ids.
		//-----------------------------------------------------------------
		final int fieldNum = fields.size();
		if (fieldNum > MAX_FIELDS) {
			throw metadataClient.errors.tooManyFields(MAX_FIELDS);
		}
		int externalIdCount = 0;
		for (int FieldCount = 0; FieldCount<fieldNum; FieldCount++) {
			Boolean externalId = fields.get(FieldCount).isExternalId();
			// A null isExternalId counts the same as false.
			if (externalId != null && externalId) {
				externalIdCount++;
			}
		}
		if (externalIdCount > MAX_EXTERNAL_IDS) {
			throw metadataClient.errors.tooManyExternalIds();
		}
		
		// Set the API call budget for the number of fields.
		metadataClient.prepareCallBudget(fields.size());
        // The namespace is read once up front, because it is needed both to rename the fields
        // before access is granted and to name the object in the rollback.
        String prefix = metadataClient.getOrganizationNamespace();
		//-----------------------------------------------------------------
		// Create the object or table without fields.
		//-----------------------------------------------------------------
		CustomObject object = cot.buildCustomObject();
		ArrayList<CustomObject> objects = new ArrayList<CustomObject>(1);
		objects.add(object);
		if (!metadataClient.createMetadata(objects)) {
			throw new SforceException("Failed to create metadata.", ErrorFactory.SQLSTATE_GENERAL_ERROR, ErrorFactory.ERR_METADATA);
		}

		//-----------------------------------------------------------------
		// Create the fields in batches, rollback if create request fails.
		//-----------------------------------------------------------------
		try {
			ArrayList<CustomField> batch = new ArrayList<CustomField>();
			int fieldIndex = 0;
			int fieldCount = fields.size();
			int fieldsPerCall = metadataClient.getCallsPerRequest();
			// Slices the field list into batches of getCallsPerRequest entries. For example, 25
			// fields at 10 per call give batches of 10, 10 and 5 taken from indexes 0, 10 and 20.
			while (fieldCount>0) {
				int fieldToCreate = Math.min(fieldCount, fieldsPerCall);
				batch.clear();
				for (int count=0; count<fieldToCreate; count++) {
					batch.add(fields.get(count+fieldIndex));
				}
				if (!metadataClient.createMetadata(batch)) {
					throw new SforceException("Failed to create metadata.", ErrorFactory.SQLSTATE_GENERAL_ERROR, ErrorFactory.ERR_METADATA);
				}
				fieldIndex += fieldToCreate;
				fieldCount -= fieldToCreate;
			}
			// Prefix the field names, then grant field access
			if (prefix != null && prefix.length()>0) {
				for (int index=0; index<fields.size(); index++) {
					CustomField field = fields.get(index);
					String name = field.getFullName();
					int separator = name.indexOf(".");
					// Inserts the namespace after the object part of each field's full name, e.g.
					// "Orders__c.Qty__c" with namespace "ns" becomes "Orders__c.ns__Qty__c". This
					// changes the CustomField objects in place, after they have already been
					// created.
					name = name.substring(0, separator) + "." + metadataClient.getOrganizationNamespace() + "__" + name.substring(separator + 1);
					field.setFullName(name);
				}
			}
			metadataClient.grantFieldAccess(fields);
		} catch (SforceException e) {
			// Remove the object unless the request timed out or the communication failed.
			String sqlState = e.getSqlState();
			// Rollback is skipped on a query timeout or a communication failure. Otherwise the
			// object is deleted under its namespaced name, e.g. "ns__Orders__c". Any failure of
			// that delete is swallowed, so the caller always sees the original exception e.
			if (!sqlState.equals(ErrorFactory.SQLSTATE_QUERY_TIMEOUT) && !sqlState.equals(ErrorFactory.SQLSTATE_COMM_LINK_FAILURE)) {
				try {
					// Remove the created object.
					String name = "";
					if (prefix != null && prefix.length()>0) {
						name = name + metadataClient.getOrganizationNamespace() + "__";
					}
					name = name + object.getFullName();
					ArrayList<String> names = new ArrayList<String>(1);
					names.add(name);
					if (!metadataClient.deleteMetadata("CustomObject", names)) {
						throw new SforceException("Failed to delete metadata.", ErrorFactory.SQLSTATE_GENERAL_ERROR, ErrorFactory.ERR_METADATA);
					}
				} catch (SforceException ignore) {
					// Ignore exception on object delete and throw original exception.
				}
			}
			throw e;
		}

		//-----------------------------------------------------------------
		// Collect the object and the referenced object names.
		//-----------------------------------------------------------------
		HashMap<String, Integer> names = new HashMap<String, Integer>();
		// The new object gets code 2 and each column's parent table gets code 3. This loop covers
		// all columns, including the foreign keys left out of getCustomFields. A parent that has
		// the same name as the object overwrites its 2 with 3, and addStandardObjects may add
		// further entries.
		names.put(object.getFullName(), 2);
		int fieldCount = cot.getColumnCount();
		for (int index=0; index<fieldCount; index++) {
			SforceFieldDefinition fieldDef = (SforceFieldDefinition)cot.getColumn(index);
			FilterMetadata table = fieldDef.getParentMetadata();
			if (table != null) {
				names.put(table.getName(), 3);
			}
		}
		SforceMetadataAdapter schema = (SforceMetadataAdapter)metadataClient.getConnection().getAdapter().getMetadataAdapter();
		schema.addStandardObjects(names);
		return names;
	}

	/**
	 * The field is created exactly as getCustomField returns it, without the namespace renaming
	 * used in createObject. Both the owning object and any parent table are returned with code 3.
	 */
	final HashMap<String, Integer> addField(TableMetadata tm, SforceFieldDefinition fieldDef, int columnNumber) throws SforceException {
		SforceObjectMetadata objectDetails = (SforceObjectMetadata)tm.getEntity();
		
		//-----------------------------------------------------------------
		// Get the field definition.
		//-----------------------------------------------------------------
		CustomField fieldToAdd = fieldDef.getCustomField();
		
		//-----------------------------------------------------------------
		// Create the field.
		//-----------------------------------------------------------------
		ArrayList<CustomField> batch = new ArrayList<CustomField>(1);
		batch.add(fieldToAdd);
		if (!metadataClient.createMetadata(batch)) {
			throw new SforceException("Failed to create metadata.", ErrorFactory.SQLSTATE_GENERAL_ERROR, ErrorFactory.ERR_METADATA);
		}
		ArrayList<CustomField> fields = new ArrayList<CustomField>();
		fields.add(fieldToAdd);
		metadataClient.grantFieldAccess(fields);

		HashMap<String, Integer> fieldToReload = new HashMap<String, Integer>();
		fieldToReload.put(objectDetails.getName(), 3);
		FilterMetadata targetTable = fieldDef.getParentMetadata();
		if (targetTable != null) {
			fieldToReload.put(targetTable.getName(), 3);
		}
		return fieldToReload;
	}

	final HashMap<String, Integer> dropField(ColumnMetadata cm) throws SforceException {
		SforceColumnInfo fieldInfo = (SforceColumnInfo)cm.getColumnInfo();
		SforceObjectMetadata object = (SforceObjectMetadata)cm.getTable().getEntity();
		String objectName = object.getName();
		// The full field name is the object name, a dot, and the field name, e.g.
		// "Orders__c.Qty__c". This is the form deleteMetadata receives for a CustomField.
		String fieldName = objectName + "." + fieldInfo.getName();
		//-----------------------------------------------------------------
		// Delete the field.
		//-----------------------------------------------------------------
		ArrayList<String> batch = new ArrayList<String>(1);
		batch.add(fieldName);
		if (!metadataClient.deleteMetadata("CustomField", batch)) {
			throw new SforceException("Failed to delete metadata.", ErrorFactory.SQLSTATE_GENERAL_ERROR, ErrorFactory.ERR_METADATA);
		}

		//-----------------------------------------------------------------
		// Reload the metadata of the object and of the related object.
		//-----------------------------------------------------------------
		HashMap<String, Integer> fieldToReload = new HashMap<String, Integer>();
		fieldToReload.put(objectName, 3);
		// Only a field whose SQL type code is 20 and which has a relationship link on the object
		// also adds that link's target to the map.
		if (fieldInfo.getSqlType() == 20) {
			MetadataLink link = object.getRelationshipLink(fieldInfo);
			if (link != null) {
				fieldToReload.put(link.getTargetName(), 3);
			}
		}
		return fieldToReload;
	}

	/**
	 * Replaces an existing field of the same name with a relationship field. The column must have
	 * kind 18 and SQL type 21, and the object must hold zero rows. Both checks happen before the
	 * existing field is deleted and the new one is created.
	 */
	final HashMap<String, Integer> addLookupField(TableMetadata tm, ColumnMetadata column, FilterMetadata lookupTable) throws SforceException {
		String relationship = column.getName();
		SforceColumnInfo metadata = (SforceColumnInfo)column.getColumnInfo();
		if (metadata.getKind() != 18 || metadata.getSqlType() != 21) {
			throw metadataClient.errors.unsupportedLookup();
		}

		//-----------------------------------------------------------------
		// Check that the object is empty.
		//-----------------------------------------------------------------
		SforceObjectMetadata objectMetadata = (SforceObjectMetadata)tm.getEntity();
		if (metadataClient.countRows(objectMetadata) != 0) {
			throw metadataClient.errors.cannotAddLookup();
		}
		
		//-----------------------------------------------------------------
		// Set up the CustomField object from the column metadata.
		//-----------------------------------------------------------------
		String id = objectMetadata.getName() + "." + metadata.getName();
		CustomField field = new CustomField();
		field.setFullName(id);
		field.setType(metadata.getFieldType());

		//-----------------------------------------------------------------
		// Delete the existing field.
		//-----------------------------------------------------------------
		ArrayList<String> batch = new ArrayList<String>(1);
		batch.add(id);
		if (!metadataClient.deleteMetadata("CustomField", batch)) {
			throw new SforceException("Failed to delete metadata.", ErrorFactory.SQLSTATE_GENERAL_ERROR, ErrorFactory.ERR_METADATA);
		}

		//-----------------------------------------------------------------
		// Now create the field.
		//-----------------------------------------------------------------
		field.setLabel(relationship);
		// A master-detail field also gets relationship order 0 and unique set; in both branches
		// the field's type set earlier is overwritten here.
		if (metadata.isMasterDetail()) {
			field.setType(FieldType.MASTER_DETAIL);
			field.setRelationshipOrder(0);
			field.setUnique(true);
		} else {
			field.setType(FieldType.LOOKUP);
		}
		field.setReferenceTo(lookupTable.getName());

		//-----------------------------------------------------------------
		// Create relationship name from object name + column name prefix.
		//-----------------------------------------------------------------
		String objectPrefix = objectMetadata.getName();
		// The relationship name is the object name without "__c" plus the column name, cut to 40
		// characters. For example, object "Order__c" and column "Customer" give "OrderCustomer".
		if (objectPrefix.endsWith("__c")) {
			objectPrefix=objectPrefix.substring(0, objectPrefix.length()-3);
		}
		String relationshipName = objectPrefix + relationship;
		if (relationshipName.length()>40) {
			relationshipName = relationshipName.substring(0, 40);
		}
		field.setRelationshipName(relationshipName);
		field.setRelationshipLabel(relationshipName);
		
		//-----------------------------------------------------------------
		// Update the batch with one field and add it.
		//-----------------------------------------------------------------
		ArrayList<CustomField> columnAdds = new ArrayList<CustomField>(1);
		columnAdds.add(field);
		if (!metadataClient.createMetadata(columnAdds)) {
			throw new SforceException("Failed to create metadata.", ErrorFactory.SQLSTATE_GENERAL_ERROR, ErrorFactory.ERR_METADATA);
		}
		ArrayList<CustomField> fields = new ArrayList<CustomField>();
		fields.add(field);
		metadataClient.grantFieldAccess(fields);
		// get parent and child object names
		HashMap<String, Integer>child = new HashMap<String, Integer>();
		child.put(objectMetadata.getName(), 3);
		child.put(lookupTable.getName(), 3);
		return child;
	}
		
	/**
	 * The object is marked with code 1 before recursing. Children already marked 1, self-links and
	 * non-custom children are skipped, so a cycle of links cannot recurse forever. Because the
	 * recursion comes before the delete, children are always deleted before their parent.
	 */
	final void dropObject(SforceObjectMetadata metadata, boolean cascade, HashMap<String, Integer> allObjects) throws SforceException {
		String objectName = metadata.getName();
		allObjects.put(objectName, 1);

		//-----------------------------------------------------------------
		// Recursively add all children if cascading.
		//-----------------------------------------------------------------
		if (cascade) {
			int count = metadata.getChildLinkCount();
			for (int index=0;index<count; index++) {
				SforceObjectMetadata childTable = (SforceObjectMetadata)metadata.getChildLink(index).getTarget();
				if (childTable != null && childTable.isCustom() && childTable != metadata
						&& !Integer.valueOf(1).equals(allObjects.get(childTable.getName()))) {
					dropObject(childTable, true, allObjects);
				}
			}
		}

		//-----------------------------------------------------------------
		// Delete the object.
		//-----------------------------------------------------------------
		ArrayList<String> batch = new ArrayList<String>(1);
		batch.add(objectName);
		if (!metadataClient.deleteMetadata("CustomObject", batch)) {
			throw new SforceException("Failed to delete metadata.", ErrorFactory.SQLSTATE_GENERAL_ERROR, ErrorFactory.ERR_METADATA);
		}
		
		//-----------------------------------------------------------------
		// Save all fields to be purged from cache.
		//-----------------------------------------------------------------
		int size = metadata.getColumnCount();
		for (int index=0; index<size; index++) {
			String fieldName = metadata.getColumn(index).getName();
			// Add only if it does not exist.
			if (!allObjects.containsKey(fieldName)) {
				allObjects.put(fieldName, 3);
			}
		}
	}
}
