/*
 * Holds a field whose value is an object id given as a hexadecimal string, and writes it as
 * exactly twelve raw bytes. The size is 2 plus the name bytes plus 12, so the name "a" gives 15.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.BsonOutput;

import java.io.UnsupportedEncodingException;

/**
 * BSON Object ID type representation.
 */
public class BsonObjectIdField extends BsonElement {
    static String revision = "$Revision: #1 $";
    String          objectId;
	public static final int TYPE_SIZE = 2;

    /**
     * Constructs BSON ObjectId field.
     * @param fieldName Name of field.
     * @param objectId String with hexadecimal numbers representing 12 byte object id.
     */
    public BsonObjectIdField (String fieldName, String objectId) {
        super (fieldName);
        super.elementType = 7;
        this.objectId = objectId;
    }
    
    @Override
    protected int computeSize () {
            try {
				fieldBytes = fieldName.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {//encoding is hardcoded, should never happen.
			}
            super.elementSize = 2 + fieldBytes.length + 12;
        return super.elementSize;
    }
    
    @Override
    public void writeValue (BsonOutput out) {
	    try {
			byte[] decoded = org.apache.commons.codec.binary.Hex.decodeHex(objectId.toCharArray());
	        // A string that decodes, but not to twelve bytes, goes to the same catch as a
	        // malformed one.
	        if (decoded.length != 12) {
	        	throw new org.apache.commons.codec.DecoderException("fieldValue decoded to incorrect length. ");
	        }
	        out.writeBytes(decoded, 12);
		} catch (org.apache.commons.codec.DecoderException e) {
		    System.out.println("BSONFieldObjectId.writeValueToWire failed. Writing invalid id (all zeros), so delete will not happen. " + e.toString());
		    // Writing twelve zero bytes keeps the output length equal to what computeSize
		    // reported, so the length prefix of the enclosing document stays correct.
		    out.writeBytes(new byte[12], 12);
		}

    }
}
