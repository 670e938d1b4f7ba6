/*
 * Collects cursor ids in a growable array and writes them as a count followed by each id.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.BsonOutput;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

public class KillCursorsMessage extends Message {
    static String revision = "$Revision: #1 $";
    long[]          cursorIds; int count;
    static final int INITIAL_CAPACITY = 16;
    
	private static int HEADER_SIZE = 8;

    public KillCursorsMessage() {
    	super.size = 2007;
    	cursorIds = null;
        count = 0;
    }

    /**
     * Adds cursorId to the array.
     * @param cursorId mongo cursor id.
     */
    public void addCursorId (long cursorId) {
    	if (null == cursorIds) {
    		cursorIds = new long[INITIAL_CAPACITY];
    	} else if (count == cursorIds.length) {
        	// The array grows by INITIAL_CAPACITY each time it fills, so adding the 17th id copies
        	// 16 ids into a 32-slot array.
        	long[] tmp = new long[count+INITIAL_CAPACITY];
        	System.arraycopy(cursorIds, 0, tmp, 0, count);
        	cursorIds = tmp;
    	}
    	cursorIds[count++] = cursorId;
    }

    @Override
    final int computeSize() {
        // The result is not stored in cachedSize, so getSize recomputes it on every call and keeps
        // up with added ids; three ids give 8+24=32.
        return HEADER_SIZE + (count << 3); //8 bytes per cursor id
    }
    @Override
    public void writeTo(BsonOutput out) throws SqlException {
        out.writeInt(super.size); out.writeInt(0);
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
        	out.writeLong(cursorIds[i]);
        }
    }
}
