package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.BsonOutput;

import java.io.UnsupportedEncodingException;

/**
 * Field description: BSON field type 0x12
 * Field format:
 *  field type: 1 byte
 *  field name: e_name, variable length
 *  field value: 64bit integer.
 */
public class BsonInt64Field extends BsonElement {
    static String revision = "$Revision: #1 $";
    long          value;
	public static final int TYPE_SIZE = 2;

    /**
     * Constructs BSON 64 bit integer field.
     * @param fieldName Name of field.
     * @param value number represented as long.
     */
    public BsonInt64Field (String fieldName, long value) {
        super (fieldName);
        super.elementType = 18;
        this.value = value;
    }
    
    @Override
    protected int computeSize () {
            try {
				fieldBytes = fieldName.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {//encoding is hardcoded, should never happen.
			}
            // Type byte and name terminator (2), the name bytes, then 8 value bytes: name "n"
            // gives 2 + 1 + 8 = 11. Also refreshes fieldBytes from the current name.
            super.elementSize = 2 + fieldBytes.length + 8;
        return super.elementSize;
    }
    
    @Override
    public void writeValue (BsonOutput out) {
    	out.writeLong(value);
    }
}
