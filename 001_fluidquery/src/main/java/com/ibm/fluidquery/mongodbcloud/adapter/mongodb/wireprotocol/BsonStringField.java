package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.BsonOutput;

import java.io.UnsupportedEncodingException;

/**
 * Represents BSON String data type. Type byte is 0x02. 
 */
public class BsonStringField extends BsonElement {
    static String revision = "$Revision: #1 $";
    String value;
    byte[] valueBytes;
    /**
     * Type byte, name terminator, 4-byte length and value terminator.
     */
    public static final int OVERHEAD = 7;
    
    /**
     * Constructs BSON field with string data type.
     * @param fieldName Name of document element field.
     * @param value String value.
     */
    public BsonStringField (String fieldName, String value) {
        super (fieldName);
        super.elementType = 2;
        this.value = value;
    }
    
    @Override
    protected int computeSize () {
            try {
				this.fieldBytes = super.fieldName.getBytes("UTF-8");
				// value must be non-null. Its bytes are encoded here and reused by writeValue.
				valueBytes = value.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {//encoding is hardcoded, should never happen.
			}
            super.elementSize = OVERHEAD + fieldBytes.length + valueBytes.length;
        return super.elementSize;
    }
    
    @Override
    public void writeValue (BsonOutput out) {
        if (0 > super.elementSize) {
            computeSize();
        }
        // The length counts the trailing 0: value "ab" writes 3. With field "k" the element totals
        // 7 + 1 + 2 = 10.
        out.writeInt(1+valueBytes.length);
        out.writeBytes(valueBytes, valueBytes.length);
        out.writeByte((byte)0);
    }
}
