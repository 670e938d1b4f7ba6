/*
 * Turns a batch of rows into BSON documents, one per row, and writes them with a collection name.
 * The second constructor fills the documents at once. computeSize encodes the collection name into
 * collectionBytes and adds up the document sizes. writeTo writes the value held in size, then the
 * flags, the name with a closing zero and each document in turn, and it relies on collectionBytes
 * already being set.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.BatchRequest;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoColumn;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBMetaObject;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.BsonOutput;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.io.UnsupportedEncodingException;

public class InsertMessage extends Message {
	static String revision = "$Revision: #2 $";
	public final static int CONTINUE_ON_ERROR = 0x0001;
	BsonDocument[] documents;
	private static int HEADER_SIZE = 4;

	public InsertMessage() {
		super.size = 2002;
	}

	public InsertMessage(MongoDBSession session, BatchRequest batchRequest)  throws SqlException  {
		this();
		buildDocuments(session, batchRequest);
	}

	/**
	 * Sets flags
	 * @param flagValue Zero or #CONTINUE_ON_ERROR
	 * @throws SqlException If value has 1s in unknown bits.
	 */
	public void setFlags(int flagValue)  throws SqlException {
		// Any bit other than CONTINUE_ON_ERROR is rejected: 0x1 passes and 0x3 throws.
		if (0 != (flagValue & ~CONTINUE_ON_ERROR)) {
			throw new com.ibm.fluidquery.mongodbcloud.sql.SqlException (null, "setFlags error: value=0x"
				+Integer.toHexString(flagValue)+", valid bit values=0x"+Integer.toHexString(CONTINUE_ON_ERROR), "HY000", 0);
		}
		// Here opCode holds the flags, and writeTo emits it as the second int.
		this.opCode = flagValue;
	}

	/**
	 * Builds one document for each row of the batch.
	 * 
	 * @param batchRequest
	 * @throws SqlException 
	 */
	private final void buildDocuments(MongoDBSession session, BatchRequest batchRequest) throws SqlException {
  		this.collectionName = ((MongoDBMetaObject) batchRequest.table.getMetadata()).getQualifiedName();
		ColumnMetadata cm[] = batchRequest.expressions;
		int cc = cm.length;
		// Each row gets one document, and its values are read by column index in the order of
		// expressions.
		this.documents = new BsonDocument[batchRequest.rows.length];

		for (int i = 0; i < batchRequest.rows.length; i++) {
			this.documents[i] = new BsonDocument ();
			Object[] insertedRow = batchRequest.rows[i];
			for (int iColumn = 0; iColumn < cc; iColumn++) {
				Object dataValue = insertedRow[iColumn];

				// A column is added unless its value is null and its name is "_id", so a null in
				// any other column still yields a null field.
				if (dataValue != null ||
						//a null _id is left out of the document
				    !(cm[iColumn].getMongoColumn().getName().contentEquals("_id")) ) {
				
					this.documents[i].addElement(
							super.createField(session, (MongoColumn) cm[iColumn].getMongoColumn(), dataValue)
							);
				}
			}
		}
	}
	
	@Override
	final int computeSize() {
        try {
			this.collectionBytes = this.collectionName.getBytes("UTF-8"); //collectionname
        } catch (UnsupportedEncodingException e) {
        }
        // A 4-byte name with documents of 20 and 30 bytes gives 4+4+1+50=59.
        cachedSize = HEADER_SIZE + this.collectionBytes.length + 1;
        for (BsonDocument doc : this.documents) {
        	cachedSize += doc.getSize();
        }
		return cachedSize;
	}
	
	@Override
	public void writeTo(BsonOutput out) {
        out.writeInt(super.size); out.writeInt(super.opCode); //flags
        out.writeBytes(this.collectionBytes, this.collectionBytes.length);
        out.writeByte((byte)0);
        for (BsonDocument doc : this.documents) {
        	doc.writeTo(out);
        }

	}
}
