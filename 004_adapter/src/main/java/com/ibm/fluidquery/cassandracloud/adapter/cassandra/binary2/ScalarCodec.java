/*
 * Shared decoding for column types without parameters. decode reads a [bytes] value from a frame,
 * and decodeFrom takes a collection element through the handler; both pass non-null bytes to the
 * subclass's fromBytes. appendCql turns a frame value into CQL text, writing null for a missing
 * value and using appendLiteral otherwise. The LengthReader given at construction tells collection
 * readers how element lengths are encoded. The static helpers check sizes, assemble big-endian
 * numbers and quote text.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.AbstractFrameReader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraErrorMapper;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraResponseHandler;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.ValueFactory;

/**
 * A codec of a type without parameters. Inside collections, protocol 2 gives each element an
 * unsigned [short] length; later versions take another LengthReader.
 */
public abstract class ScalarCodec extends ValueFactory {

    static final LengthReader SHORT_LENGTHS = new LengthReader() {
        @Override
        public int headerLength() {
            return 2;
        }

        @Override
        public int readLength(byte[] buffer, int offset) {
            // The two bytes are read as an unsigned big-endian short, so FF FE gives 65534 and the
            // length is never negative.
            return (buffer[offset] & 0xFF) << 8 | buffer[offset + 1] & 0xFF;
        }
    };

    /**
     * Handed to collection readers through lengthReader.
     */
    private final LengthReader lengths;

    protected ScalarCodec(LengthReader lengths) {
        this.lengths = lengths;
    }

    /** Converts the bytes of a value that is not null. */
    protected abstract Object fromBytes(byte[] value);

    protected void appendLiteral(Object value, StringBuilder cql) {
        // The default literal is the value's toString, which numeric and boolean codecs rely on.
        cql.append(value);
    }

    @Override
    public Object decode(AbstractFrameReader reader) {
        byte[] value = reader.frame.readValueBytes();
        return value == null ? null : fromBytes(value);
    }

    /** A collection element is converted from its bytes, with no frame around it. */
    @Override
    public Object decodeFrom(CassandraResponseHandler handler) {
        byte[] value = elementBytes(handler);
        return value == null ? null : fromBytes(value);
    }

    @Override
    public void appendCql(AbstractFrameReader reader, StringBuilder cql) {
        Object value = decode(reader);
        if (value == null) {
            cql.append("null");
        } else {
            appendLiteral(value, cql);
        }
    }

    @Override
    protected LengthReader lengthReader() {
        return lengths;
    }

    /** Checks the size of a fixed-size value; an empty value reads as null. */
    protected static boolean sized(byte[] value, int size) {
        // An empty value reads as null instead of failing the size check.
        if (value.length == 0) {
            return false;
        }
        // Any other nonzero length means the value does not match its type, so the frame is
        // rejected.
        if (value.length != size) {
            throw CassandraErrorMapper.protocolError();
        }
        return true;
    }

    protected static long toLong(byte[] value) {
        long result = 0;
        for (byte b : value) {
            // Bytes are taken big-endian and unsigned. 01 00 gives 256, and FF FF FF FF gives
            // 4294967295, which callers cast to int to get -1.
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    protected static void appendQuoted(String text, StringBuilder cql) {
        // Single quotes are doubled, so it's becomes 'it''s'.
        cql.append('\'').append(text.replace("'", "''")).append('\'');
    }
}
