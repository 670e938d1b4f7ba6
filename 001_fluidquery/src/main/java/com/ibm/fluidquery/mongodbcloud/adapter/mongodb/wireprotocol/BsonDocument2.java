/*
 * Builds an embedded BSON document element from child elements and writes it out. Its size is
 * computed lazily and cached in cachedSize. addElement and clear reset the cache to -1, and
 * writeValue recomputes it if needed before writing a length prefix, each child via writeTo, and a
 * closing zero byte.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.BsonOutput;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * BSON document variable length.
 */  
public class BsonDocument2 extends BsonElement {
    static String revision = "$Revision: #2 $";
    int          cachedSize = -1;
    public static final int DOCUMENT_OVERHEAD = 7;
    ArrayList<BsonElement> elements;

    public BsonDocument2 (String fieldName) {
        super (fieldName);
        super.elementType = 3; //embedded document
    }
    
    @Override
    public int getSize() {
    	if (0 <= cachedSize) {return cachedSize;}
        return computeSize();
    }
    
    @Override
    public void writeValue (BsonOutput out) {
        if (0 > cachedSize) {
            computeSize();
        }
        //write the size
        out.writeInt(cachedSize - fieldBytes.length - 2);
        if (null != elements) {
            for (int i = 0; i < elements.size(); i++) {
                elements.get(i).writeTo(out);
            }
        }
        //write the last 0
        out.writeByte((byte)0);
    }
    
    public void addElement(BsonElement element)  {
        if (null == elements) {elements = new ArrayList<BsonElement>();}
        elements.add(element);
        cachedSize = -1;
    }
    
    public void clear() {
        if (null != elements) {elements.clear();}
        cachedSize = -1;
    }
    
    /**
     * Returns the first child whose name matches, or null when none matches or no child was ever
     * added.
     */
    public BsonElement getElement (String fieldName) {
        if (null != elements) {
            Iterator<BsonElement> itr = elements.iterator();
            while (itr.hasNext()) {
                BsonElement element = itr.next();
                if (element.fieldName.equals(fieldName)) {
                    return element;
                }
            }
        }
        return null;
    }
    
    @Override
    protected int computeSize () {
            try {
				fieldBytes = super.fieldName.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {//encoding is hardcoded, should never happen.
			}
            // This also refreshes fieldBytes, which the length arithmetic in writeValue uses.
            cachedSize = DOCUMENT_OVERHEAD + fieldBytes.length;
            if (null != elements) {
                for (int i = 0; i < elements.size(); i++) {
                    cachedSize += elements.get(i).getSize();
                }
            }
        return cachedSize;
    }    
}
