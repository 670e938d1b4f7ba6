/*
 * Encodes a BSON array element: an embedded document with type code 4, whose children are named by
 * their index.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

/**
 * BSON array (type 4): a document whose element names are the indexes "0", "1", ...
 */
public class ArrayElement extends BsonDocument2 {

	public ArrayElement(String fieldName) {
		super(fieldName);
		elementType = 4;
	}
}
