/*
 * Checks that the DataTypes codecs for protocol versions 2 to 4 decode encoded values and render
 * CQL literals. It covers scalars, nulls, version-specific element lengths inside collections,
 * nested collections, tuples and user types, and reading tuple fields. Helpers build big-endian
 * byte inputs with length prefixes. reader() wraps them in a CassandraFrame under a UTC session
 * context, so each decode or appendCql call consumes one value in order.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.AbstractValueReader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraFrame;
import com.ibm.fluidquery.cassandracloud.sql.types.BytesValue;
import com.ibm.fluidquery.cassandracloud.sql.types.DateValue;
import com.ibm.fluidquery.cassandracloud.sql.types.TimeValue;
import com.ibm.fluidquery.cassandracloud.sql.types.TimestampValue;
import com.ibm.fluidquery.cassandrautil.SessionContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** Each codec decodes the values its protocol version encodes. */
class CodecTest {

    /**
     * Fixing the zone to UTC makes the timestamp and date literals independent of the JVM's
     * default zone; the first argument is the protocol version, as in the SessionContext built in
     * the collection test.
     */
    static final SessionContext UTC = new SessionContext(3, TimeZone.getTimeZone("UTC"));

    /**
     * Takes the low size bytes of the big-endian long, so bytes(4, 70000) is 00 01 11 70 and
     * bytes(2, -1) is ff ff.
     */
    static byte[] bytes(int size, long value) {
        ByteBuffer b = ByteBuffer.allocate(8).putLong(value);
        byte[] out = new byte[size];
        System.arraycopy(b.array(), 8 - size, out, 0, size);
        return out;
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Values as [int] length and bytes, a null one as length -1; lengthBytes 2 gives [short] lengths. */
    static byte[] values(int lengthBytes, byte[]... values) {
        // A null value is written as length -1 in the chosen width, with no bytes after it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] v : values) {
            out.writeBytes(bytes(lengthBytes, v == null ? -1 : v.length));
            if (v != null) {
                out.writeBytes(v);
            }
        }
        return out.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    static AbstractFrameReader reader(byte[]... values) {
        return new AbstractFrameReader(new CassandraFrame(new ByteArrayInputStream(values(4, values)), UTC)) {
        };
    }

    /**
     * Each row gives a type name, its encoded bytes and the decoded value. DecimalType is a 4-byte
     * scale, 2, followed by the unscaled value -1234, giving -12.34. A TimestampType of 86400123
     * ms gives 86400 seconds and 123000000 ns. IntegerType decodes to BigDecimal.
     */
    static final Object[][] SCALARS = {
        {"AsciiType", text("abc"), "abc"},
        {"UTF8Type", text("h\u00e9llo"), "h\u00e9llo"},
        {"LongType", bytes(8, -5), -5L},
        {"CounterColumnType", bytes(8, 9), 9L},
        {"Int32Type", bytes(4, 70000), 70000},
        {"BooleanType", new byte[] {1}, Boolean.TRUE},
        {"DoubleType", bytes(8, Double.doubleToLongBits(1.5)), 1.5},
        {"FloatType", bytes(4, Float.floatToIntBits(2.5f)), 2.5f},
        {"DecimalType", concat(bytes(4, 2), BigInteger.valueOf(-1234).toByteArray()), new BigDecimal("-12.34")},
        {"IntegerType", new BigInteger("123456789012345678901234567890").toByteArray(),
            new BigDecimal("123456789012345678901234567890")},
        {"BytesType", new byte[] {(byte) 0xff, 10}, new BytesValue(new byte[] {(byte) 0xff, 10})},
        {"InetAddressType", new byte[] {127, 0, 0, 1}, "127.0.0.1"},
        {"TimestampType", bytes(8, 86400123L), new TimestampValue(86400, 123000000)},
        {"UUIDType", concat(bytes(8, 0x0102030405060708L), bytes(8, 0x090a0b0c0d0e0f10L)),
            "01020304-0506-0708-090a-0b0c0d0e0f10"},
        {"TimeUUIDType", concat(bytes(8, 0x0102030405061708L), bytes(8, 0x890a0b0c0d0e0f10L)),
            "01020304-0506-1708-890a-0b0c0d0e0f10"},
    };

    /**
     * Types that only protocol 4 decodes. 3723000000005 ns of TimeType is 3723 seconds (01:02:03)
     * plus 5 ns.
     */
    static final Object[][] V4_SCALARS = {
        {"SimpleDateType", bytes(4, 0x80000001L), new DateValue(86400)},
        {"TimeType", bytes(8, 3723000000005L), new TimeValue(3723, 5, 0)},
        {"ShortType", new byte[] {(byte) 0xff, (byte) 0xfe}, (short) -2},
        {"ByteType", new byte[] {(byte) 0xff}, (byte) -1},
    };

    @Test
    void scalarsAndNullDecodeInEachVersion() {
        // Every version decodes the shared scalars; the V4 table is added only for protocol 4.
        for (int protocol = 2; protocol <= 4; protocol++) {
            DataTypes types = new DataTypes(protocol);
            for (Object[][] table : protocol == 4 ? new Object[][][] {SCALARS, V4_SCALARS} : new Object[][][] {SCALARS}) {
                for (Object[] row : table) {
                    ValueFactory codec = types.codecForName((String) row[0]);
                    // The same value is supplied twice around a null, so the three calls below
                    // each consume one value: the decode, the null decode, then appendCql.
                    AbstractFrameReader r = reader((byte[]) row[1], null, (byte[]) row[1]);
                    assertEquals(row[2], codec.decode(r), protocol + " " + row[0]);
                    assertNull(codec.decode(r), protocol + " null " + row[0]);
                    StringBuilder cql = new StringBuilder();
                    codec.appendCql(r, cql);
                    assertEquals(false, cql.toString().isEmpty(), row[0] + " literal");
                }
            }
        }
    }

    @Test
    void literalsAreValidCql() {
        DataTypes types = new DataTypes(4);
        // Text quotes are doubled, bytes become hex, and timestamps carry +0000 from the UTC
        // context. Times are left unquoted.
        String[][] expected = {
            {"UTF8Type", "'it''s'"}, {"BytesType", "0xff0a"}, {"TimestampType", "'1970-01-02T00:00:00.123+0000'"},
            {"SimpleDateType", "'1970-01-02'"}, {"TimeType", "01:02:03.000000005"}, {"InetAddressType", "'127.0.0.1'"},
        };
        byte[][] values = {text("it's"), {(byte) 0xff, 10}, bytes(8, 86400123L), bytes(4, 0x80000001L),
            bytes(8, 3723000000005L), {127, 0, 0, 1}};
        for (int i = 0; i < expected.length; i++) {
            StringBuilder cql = new StringBuilder();
            types.codecForName(expected[i][0]).appendCql(reader(values[i]), cql);
            assertEquals(expected[i][1], cql.toString());
        }
    }

    /** Inside collections, protocol 2 gives element lengths as [short], later versions as [int]. */
    @Test
    void collectionElementsDecodeWithTheVersionLengths() {
        // Only protocols 2 and 3 are compared, with short and int element lengths respectively.
        for (int protocol = 2; protocol <= 3; protocol++) {
            int width = protocol == 2 ? 2 : 4;
            // The handler's receiveResponse is stubbed, because the test fills buffer and position
            // directly.
            AbstractValueReader handler = new AbstractValueReader(new SessionContext(protocol, TimeZone.getTimeZone("UTC"))) {
                @Override
                public int receiveResponse(CassandraFrame response, CassandraColumn metadata, boolean allowStringRead) {
                    return 0;
                }
            };
            // Under protocol 3 a list element follows. That element's own bytes hold a count of 1
            // and one int-length element.
            handler.buffer = concat(values(width, bytes(4, 42), text("x")),
                    protocol == 3 ? values(4, collection(bytes(4, 1))) : new byte[0]);
            handler.position = 0;
            DataTypes types = new DataTypes(protocol);
            assertEquals(42, types.codecForName("Int32Type").decodeFrom(handler));
            assertEquals("x", types.codecForName("UTF8Type").decodeFrom(handler));
            if (protocol == 3) {
                ValueFactory list = types.codecForName("ListType");
                // 8 is the length of "ListType", so the element type is parsed from the opening
                // parenthesis.
                list.parseType("ListType(Int32Type)", 8);
                assertEquals("[1]", list.decodeFrom(handler), "a nested collection element");
            }
            // The position must land exactly on the buffer's end, proving every length was read at
            // the right width.
            assertEquals(handler.buffer.length, handler.position);
        }
    }

    static String cql(String type, byte[] value) {
        // The codec is chosen by the name up to the first "Type", so "ListType(Int32Type)" selects
        // ListType and parses from index 8.
        ValueFactory codec = new DataTypes(3).codecForName(type.substring(0, type.indexOf("Type") + 4));
        codec.parseType(type, type.indexOf("Type") + 4);
        return codec.toCqlString(reader(value));
    }

    static byte[] collection(byte[]... elements) {
        // An int element count followed by int-length elements, which protocol 3 uses inside
        // collections.
        return concat(bytes(4, elements.length), values(4, elements));
    }

    @Test
    void collectionsTuplesAndUdtsRenderAsCql() {
        assertEquals("[1, 2]", cql("ListType(Int32Type)", collection(bytes(4, 1), bytes(4, 2))));
        assertEquals("[]", cql("ListType(Int32Type)", collection()));
        assertEquals("{}", cql("SetType(UTF8Type)", collection()));
        assertEquals("{}", cql("MapType(UTF8Type,Int32Type)", collection()));
        assertEquals("{'a', 'b'}", cql("SetType(UTF8Type)", collection(text("a"), text("b"))));
        assertEquals("{'k': 1, 'l': null}", cql("MapType(UTF8Type,Int32Type)",
                concat(bytes(4, 2), values(4, text("k"), bytes(4, 1), text("l"), null))));
        assertEquals("(7, 'x')", cql("TupleType(Int32Type,UTF8Type)", values(4, bytes(4, 7), text("x"))));
        // User-type fields render by name, unquoted, with values in declared order.
        assertEquals("{city: 'Oslo', zip: 123}", cql("UserType[addr](city:UTF8Type,zip:Int32Type)",
                values(4, text("Oslo"), bytes(4, 123))));
        assertEquals("[[1], []]", cql("ListType(ListType(Int32Type))",
                collection(collection(bytes(4, 1)), collection())));
        // A null collection value gives a null string rather than a literal.
        assertNull(cql("ListType(Int32Type)", null));
    }

    @Test
    void tupleFieldsComeFromOneValueAndNullClearsThem() {
        DataTypes types = new DataTypes(3);
        ValueFactory tuple = types.codecForName("TupleType");
        tuple.addElementType(types.codecForName("Int32Type"));
        tuple.addElementType(types.codecForName("UTF8Type"));
        // The reader holds a tuple value (7, 'x') followed by a null value.
        AbstractFrameReader r = reader(values(4, bytes(4, 7), text("x")), null);
        // Calls passing true move to the next value in the reader and calls passing false reuse
        // the current one, so field 2 reads 'x' from the same tuple. After the second true call
        // reaches the null, both fields read null.
        assertEquals(7, tuple.readField(r, 1, true));
        assertEquals("x", tuple.readField(r, 2, false));
        assertNull(tuple.readField(r, 1, true));
        assertNull(tuple.readField(r, 2, false));
    }
}
