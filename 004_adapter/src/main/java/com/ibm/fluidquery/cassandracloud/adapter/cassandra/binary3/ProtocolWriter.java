/*
 * Builds the 9-byte protocol 3 request header and patches in the body length once the body has
 * been written. writeHeader must run first: it resets the buffer to offset 0 and writes a zero
 * length as a placeholder. finishFrame runs after the body is written and overwrites that
 * placeholder.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.RequestWriter;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraMessage;

/**
 * Writes protocol version 3 frame headers.
 */
public class ProtocolWriter extends RequestWriter {
    static final byte PROTOCOL_VERSION = 3;
	static final byte TYPE_0 = 0;
	static final byte TYPE_1 = 1;
	static final byte TYPE_2 = 2;
	static final byte TYPE_3 = 3;
	static final byte TYPE_5 = 5;
	static final byte TYPE_6 = 6;
	static final byte TYPE_7 = 7;
	static final byte TYPE_8 = 8;
	static final byte TYPE_9 = 9;
	static final byte TYPE_10 = 10;
	static final byte TYPE_11 = 11;
	static final byte TYPE_12 = 12;
	static final byte TYPE_13 = 13;
	static final byte TYPE_14 = 14;
	static final byte TYPE_15 = 15;
	static final byte TYPE_16 = 16;
    private static final int HEADER_LENGTH = 9;
    private static final int SHORT_HEADER_LENGTH = 5;

	public ProtocolWriter(CassandraMessage message) {
		super(message);
        setProtocolVersion(PROTOCOL_VERSION);
	}
	
	@Override
	protected void writeHeader(byte opcode, int  stream) {
	        connection.reset(0);
	        connection.writeByte(version);
		    connection.writeByte((byte) 0); // flags
		    // Masking to 15 bits keeps the 2-byte stream id nonnegative.
		    connection.writeShort((short) ( stream & 0x7fff));    // streamId
		    connection.writeByte(opcode); // opcode
		    // The header layout is version(1), flags(1), stream(2), opcode(1) and length(4), which
		    // makes 9 bytes and puts the length at offset 5.
		    connection.writeInt(0);  // body length, filled in by finishFrame
	   }
	
    // Set Body length
	@Override
	public void finishFrame() {
		int bodyLength;
		int frameLength;
		
		// If writing ended at offset 40, the body is 40 - 9 = 31 bytes, and that is written at
		// offset 5. Position then returns to 40, so the whole frame stays in the buffer.
		frameLength = connection.getPosition();
		// Write the length of the packet.
		bodyLength = frameLength - HEADER_LENGTH;
		if (bodyLength < 0)
			bodyLength = 0;
		
		// reposition
		connection.setPosition(SHORT_HEADER_LENGTH);
		connection.putInt(bodyLength);

		connection.setPosition(frameLength);
		return;
	}


	
}
