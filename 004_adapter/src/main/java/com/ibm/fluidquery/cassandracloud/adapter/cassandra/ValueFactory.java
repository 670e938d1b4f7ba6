/*
 * The base of the per-type codecs. decode and toCqlString default to the CQL text that appendCql
 * writes, so a subclass need only render literals. decodeFrom lets the same codec read one element
 * of a collection by reframing it as a top-level value, using element lengths from a LengthReader
 * (the protocol-3 one by default). Parameterised types override parseType and addElementType, and
 * tuples override readField.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.ProtocolV3Reader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraFrame;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The codec of one native type: it decodes a value of a response into a Java value, or renders
 * it as a CQL literal. Codecs of parameterised types parse their parameters from the type text.
 */
public abstract class ValueFactory {

    /**
     * One shared instance, used by every codec that does not override lengthReader.
     */
    private static final LengthReader ELEMENT_LENGTHS = new ProtocolV3Reader();

    /** The value at the frame's position, null for a null value. Complex types give their CQL text. */
    public Object decode(AbstractFrameReader reader) {
        return toCqlString(reader);
    }

    /** The value as CQL text, or null when nothing was written for it. */
    public String toCqlString(AbstractFrameReader reader) {
        StringBuilder sb = new StringBuilder();
        appendCql(reader, sb);
        // An empty rendering becomes null, so a codec that appends nothing for a null value makes
        // decode return null.
        return sb.length() == 0 ? null : sb.toString();
    }

    /** Appends the value at the frame's position as a CQL literal. */
    public abstract void appendCql(AbstractFrameReader reader, StringBuilder cql);

    /**
     * Decodes the next element of a collection value held by the handler, at its position,
     * and moves that position past it. The element is read as a value of a response.
     */
    public Object decodeFrom(CassandraResponseHandler handler) {
        byte[] value = elementBytes(handler);
        // Prefixes the element with its 4-byte big-endian length, or -1 for null, so decode reads
        // it exactly like a value of a response; a 3-byte element becomes a 7-byte buffer.
        ByteBuffer framed = ByteBuffer.allocate(4 + (value == null ? 0 : value.length));
        framed.putInt(value == null ? -1 : value.length);
        if (value != null) {
            framed.put(value);
        }
        CassandraFrame frame = new CassandraFrame(new ByteArrayInputStream(framed.array()), handler.getContext());
        // An empty anonymous subclass is used because AbstractFrameReader is abstract; the frame
        // takes the handler's context.
        return decode(new AbstractFrameReader(frame) {
        });
    }

    /**
     * The bytes of the collection element at the handler's position, null for a null
     * element; the position moves past it.
     */
    protected byte[] elementBytes(CassandraResponseHandler handler) {
        byte[] buffer = handler.getBytes();
        int pos = handler.getPosition();
        LengthReader lengths = lengthReader();
        int header = lengths.headerLength();
        // The length prefix itself must fit inside the buffer, or a protocol error is thrown.
        if (buffer.length < pos + header) {
            throw CassandraErrorMapper.protocolError();
        }
        int length = lengths.readLength(buffer, pos);
        // A negative length consumes only the header. For example, with header 4, position 10 and
        // length 3, end is 17, bytes 14 to 16 are returned and the position becomes 17.
        int end = pos + header + Math.max(length, 0);
        // The element body must fit as well, so a truncated collection is a protocol error rather
        // than a short read.
        if (buffer.length < end) {
            throw CassandraErrorMapper.protocolError();
        }
        handler.setPosition(end);
        return length < 0 ? null : Arrays.copyOfRange(buffer, pos + header, end);
    }

    /** The width of element lengths inside collection values. */
    protected LengthReader lengthReader() {
        return ELEMENT_LENGTHS;
    }

    /** Field number field (from 1) of a tuple value; a type that is not a tuple reads its value. */
    public Object readField(AbstractFrameReader reader, int field, boolean readValue) {
        return decode(reader);
    }

    /** Parses the parameters of the type that start at ix and returns the index after them. */
    public int parseType(String typeInfo, int ix) {
        // A type without parameters consumes nothing and returns ix unchanged.
        return ix;
    }

    public void addElementType(ValueFactory dataType) {
        // Codecs that take element types override this; the base throws IllegalStateException
        // naming the class.
        throw new IllegalStateException(getClass().getSimpleName() + " has no element types");
    }

    public boolean valuesEqual(Object left, Object right) {
        // Null equals only null; otherwise Object.equals decides.
        return left == null ? right == null : left.equals(right);
    }
}
