/*
 * Carries a cursor id, a count to return and a collection name, and writes them after the value
 * held in size and a zero int.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.BsonOutput;

public class GetMoreMessage extends Message {
	static String revision = "$Revision: #1 $";
	private int numberToReturn;
	private long cursorId;
	private static int HEADER_SIZE = 16;

	public GetMoreMessage (byte[] collectionFullName, long cursorId, int numberToReturn) {
		super.size = 2005;
		this.numberToReturn = numberToReturn;
        this.collectionBytes = collectionFullName;
        this.cursorId = cursorId;
	}
	@Override
	final int computeSize() {
        // Counts HEADER_SIZE, the name bytes and one byte for the name's terminating zero; the
        // result is also cached for getSize.
        cachedSize = HEADER_SIZE + this.collectionBytes.length + 1;
        return cachedSize;
	}

	@Override
	public void writeTo(BsonOutput out) {
        out.writeInt(super.size); out.writeInt(0);
        out.writeBytes(this.collectionBytes, this.collectionBytes.length);
        out.writeByte((byte)0);
        out.writeInt(this.numberToReturn);
        out.writeLong(cursorId);
	}
}
