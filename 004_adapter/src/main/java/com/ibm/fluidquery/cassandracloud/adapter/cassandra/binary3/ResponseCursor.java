/*
 * Checks the 9-byte header of a protocol 3 response and returns its opcode. It rejects an
 * unexpected version byte, any set flag and a stream id other than the expected one. It also
 * records bodyEnd so the body can be read up to its limit.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.FrameReader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraMessage;

/*
 * Reads the header of a protocol version 3 response frame and
 * returns its opcode to the caller.
 */
 
public class ResponseCursor extends FrameReader {
    static final byte VERSION_FLAG = (byte) 0x83;    // Direction Flag: S  /  Protocol version:  3
    public static String REVISION_TAG = "$Revision: #5 $";

    public ResponseCursor(CassandraMessage body) {
        super(body);
        setVersionFlag(VERSION_FLAG);
    }

    @Override
    public int readKind(int expectedStream) {
        byte opcodeProvidedByServer;
        byte flagsProvidedByServer;
        int streamNumber;
        
        // The version byte must match the expected one.
        if (super.frame.readByte() != versionFlag) 
            throwError();

        flagsProvidedByServer =  super.frame.readByte();   // 0 means there are no flags set.
        if (flagsProvidedByServer != 0)
            throwError();
        
        streamNumber = super.frame.readShort();
        
        opcodeProvidedByServer = super.frame.readByte();
        
        // Body length plus the 9 header bytes gives the body's end offset from the frame start, so
        // a 100-byte body ends at 109.
        bodyEnd = super.frame.readInt() + 9;
        
        // The error body is handled before the stream check, so an error frame is processed even
        // when its stream id differs.
        if (opcodeProvidedByServer == 0)  // ERROR is opcode zero
            readErrorBody();
        if (expectedStream != streamNumber)
            throwError();
      
        return opcodeProvidedByServer;
    }
    
}
