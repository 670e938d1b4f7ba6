package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.BsonOutput;

import java.io.UnsupportedEncodingException;

/**
 * BSON Null field representation. Type 0x0A.
 * 
 * Value has zero length. 
 */
public class BsonNullField extends BsonElement {
    static String revision = "$Revision: #1 $";
    byte          value;
	public static final int TYPE_SIZE = 2;

    /**
     * Constructs BSON field representing NULL.
     * @param fieldName Name of field.
     */
    public BsonNullField (String fieldName) {
        super (fieldName);
        super.elementType = 10;
    }
    
    @Override
    protected int computeSize () {
            try {
				fieldBytes = fieldName.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {//encoding is hardcoded, should never happen.
			}
            // Type byte and name terminator only. Null carries no value bytes, so writeValue
            // writes nothing. Name "x" gives 3.
            super.elementSize = 2 + fieldBytes.length;
        return super.elementSize;
    }
    
    @Override
    public void writeValue (BsonOutput out) {
    }
}
