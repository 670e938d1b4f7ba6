package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.BsonOutput;

import java.io.UnsupportedEncodingException;

/**
 * Field description: BSON field type 0x10
 * Field format:
 *  field type: 1 byte
 *  field name: e_name, variable length
 *  field value: 32bit integer.
 */
public class BsonInt32Field extends BsonElement {
    static String revision = "$Revision: #1 $";
    int          value;
	public static final int TYPE_SIZE = 2;

    /**
     * Constructs BSON Number Int field.
     * @param fieldName Name of field.
     * @param value integer number.
     */
    public BsonInt32Field (String fieldName, int value) {
        super (fieldName);
        super.elementType = 16;
        this.value = value;
    }
    
    @Override
    protected int computeSize () {
            try {
				fieldBytes = fieldName.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {//encoding is hardcoded, should never happen.
			}
            // Type byte and name terminator (2), the name bytes, then 4 value bytes: name "n"
            // gives 2 + 1 + 4 = 7. Also refreshes fieldBytes from the current name.
            super.elementSize = 2 + fieldBytes.length + 4;
        return super.elementSize;
    }
    
    @Override
    public void writeValue (BsonOutput out) {
    	out.writeInt(value);
    }
}
