/*
 * Base class of the BSON element encoders: subclasses supply the value's size and bytes, and this
 * class adds the type byte and the name. The size and the name bytes are computed once and cached.
 * writeTo computes them first if getSize was never called.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.BsonOutput;

/**
 * One element of a BSON document: type byte, NUL-terminated name, then the value written by the
 * subclass. The size counts all three parts.
 */
public abstract class BsonElement {
	protected final String fieldName;
	/** UTF-8 name, set by computeSize. */
	protected byte[] fieldBytes;
	protected int elementType;
	/** Encoded size, -1 until computed. */
	protected int elementSize = -1;

	protected BsonElement(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getName() {
		return fieldName;
	}

	/** The BSON type byte of the element. */
	public int getType() {
		return elementType;
	}

	public int getSize() {
		if (0 > elementSize) {
			computeSize();
		}
		return elementSize;
	}

	protected abstract int computeSize();

	public abstract void writeValue(BsonOutput out);

	public void writeTo(BsonOutput out) {
		// Only sizeWithValue sets fieldBytes, so null here means computeSize has not run yet.
		if (null == fieldBytes) {
			computeSize();
		}
		out.writeByte((byte) elementType);
		out.writeBytes(fieldBytes, fieldBytes.length);
		out.writeByte((byte) 0);
		writeValue(out);
	}

	/** Size of an element whose value takes valueSize bytes: type byte, name and its NUL. */
	final int sizeWithValue(int valueSize) {
		fieldBytes = fieldName.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		// The 2 covers the type byte and the name's closing NUL. The name "x" with an 8-byte value
		// gives 2 + 1 + 8 = 11.
		elementSize = 2 + fieldBytes.length + valueSize;
		return elementSize;
	}
}
