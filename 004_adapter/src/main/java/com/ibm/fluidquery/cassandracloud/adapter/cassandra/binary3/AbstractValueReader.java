/*
 * Copies one serialized collection value out of a response frame into a byte buffer, and exposes
 * that buffer and a read position to the element decoders that subclasses drive. readCollection
 * must run first. It leaves frameLength holding the element count and position pointing at the
 * first element, and each subclass's receiveResponse then decodes frameLength elements from
 * buffer. A null or empty value leaves buffer null and the count at zero.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraErrorMapper;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraResponseHandler;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraFrame;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;
import com.ibm.fluidquery.cassandrautil.SessionContext;

public abstract class AbstractValueReader implements CassandraResponseHandler {
    static String REVISION_TAG = "$Revision: #2 $";

	public byte[] buffer;
	public int position;

	protected int frameLength;
	protected int  readOffset;
	public SessionContext context;
	
	public AbstractValueReader(SessionContext metadata) {
		this.context = metadata;
	}

	@Override
	public void readCollection(CassandraFrame body) throws SqlException {
		int offset = 0;
		
		// The frame's int is the byte length of the whole value; the same field is reused below
		// for the element count.
		frameLength = body.readInt();
		readOffset = 0;
		
		// skip the (list)header.
		position = 4;
		
		if (frameLength <= 0) {
			buffer = null;
			frameLength = 0;
		} else {
			buffer = new byte[frameLength];
			body.readBytes(buffer, offset, frameLength);
			// The buffer must hold at least the count itself: 2 bytes under protocol 2 and 4
			// otherwise. A null context is treated as the 4-byte form.
			if (buffer.length < (context != null && context.getProtocol() == 2 ? 2 : 4))
				throw CassandraErrorMapper.protocolError();
			if (context != null && context.getProtocol() == 2) {
				// Protocol 2 counts elements, and gives their lengths, in unsigned shorts.
				frameLength = (buffer[0] & 0xff) << 8 | buffer[1] & 0xff;
				position = 2;
				// Each element needs at least its 2-byte length, so a 10-byte buffer allows at
				// most (10-2)/2 = 4 elements.
				if (frameLength > (buffer.length - 2) / 2)
					throw CassandraErrorMapper.protocolError();
				return;
			}
			// The count is big-endian. With a 12-byte buffer the check below allows at most
			// (12-4)/4 = 2 elements, and a set top bit yields a negative count, which is rejected.
			frameLength =  (int) buffer[0] << 24 | (buffer[1] & 0xff) << 16 | (buffer[2] & 0xff) << 8 | buffer[3] & 0xff;
			// Every element carries at least a 4 byte length prefix.
			if (frameLength < 0 || frameLength > (buffer.length - 4) / 4)
				throw CassandraErrorMapper.protocolError();
		}
	}
	
	@Override
	public Object convert(Object arg) {
		return null;
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public byte[] getBytes() {
		return this.buffer;
	}

	@Override
	public int getPosition() {
		return this.position;
	}

	@Override
	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public SessionContext getContext() {
		return this.context;
	}
}
