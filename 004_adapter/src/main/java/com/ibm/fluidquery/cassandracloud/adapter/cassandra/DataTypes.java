/*
 * Maps each native Cassandra type, found by its internal class name or its CQL name, to a
 * NativeTypeInfo record that carries its SQL mapping, and, for one protocol version, to the codec
 * that decodes its values. The static records are gathered in ALL_TYPES, and the two static
 * lookups scan that array one entry at a time. An instance is built for protocol 2, 3 or 4 and
 * keeps one codec table. codecFor indexes that table by type ID and, for collections, tuples and
 * user types, builds a handler object instead. Type IDs double as 1-based indexes into every codec
 * table, so IDs and table positions must stay in step.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.BooleanCodecV2;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.BytesCodecV2;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.DecimalCodecV2;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.DoubleCodecV2;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.FloatCodecV2;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.InetCodecV2;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.IntCodecV2;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.LongCodecV2;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.StringCodecV2;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.TimeUuidCodecV2;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.TimestampCodecV2;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.UuidCodecV2;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.VarintCodecV2;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.ArrayValue;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.BooleanCodecV3;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.BytesCodecV3;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.DecimalCodecV3;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.DoubleCodecV3;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.FloatCodecV3;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.InetCodecV3;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.IntCodecV3;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.LongCodecV3;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.MapValue;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.NamedTupleValue;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.ProtocolV3Reader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.SetValue;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.StringCodecV3;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.TimeUuidCodecV3;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.TimestampCodecV3;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.TupleValue;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.UuidCodecV3;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.VarintCodecV3;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary4.TinyIntCodec;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary4.DateCodec;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary4.SmallIntCodec;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary4.TimeCodec;
import com.ibm.fluidquery.cassandracloud.sql.types.BinarySqlType;
import com.ibm.fluidquery.cassandracloud.sql.types.BooleanSqlType;
import com.ibm.fluidquery.cassandracloud.sql.types.DateTimeSqlType;
import com.ibm.fluidquery.cassandracloud.sql.types.NumericSqlType;
import com.ibm.fluidquery.cassandracloud.sql.types.SqlTypeRegistry;
import com.ibm.fluidquery.cassandracloud.sql.types.StringSqlType;

import java.sql.Types;

/**
 * Manages the list of native Cassandra data types.
 */
public class DataTypes {

    protected static final int CLIENT_VERSION_DEFAULT = 3;
    /**
     * Registry shared by every StringSqlType built below. It is declared before the type records
     * because static fields initialize in textual order, so the records would otherwise see it as
     * null.
     */
    protected static final SqlTypeRegistry factory = SqlTypeRegistry.getInstance();

    /**
     * IDs run from 1 to 24 without gaps, and codecFor reads codecs[typeId - 1], so each ID must
     * equal its position in the codec tables plus one. For example, INT32_TYPE_ID 10 reads index
     * 9, which is IntCodecV3 under protocol 3.
     */
    public static final int ASCII_TYPE_ID = 1;
    public static final int LONG_TYPE_ID = 2;
    public static final int BYTES_TYPE_ID = 3;
    public static final int BOOLEAN_TYPE_ID = 4;
    public static final int COUNTER_TYPE_ID = 5;
    public static final int DECIMAL_TYPE_ID = 6;
    public static final int DOUBLE_TYPE_ID = 7;
    public static final int FLOAT_TYPE_ID = 8;
    public static final int INET_TYPE_ID = 9;
    public static final int INT32_TYPE_ID = 10;
    public static final int TIMESTAMP_TYPE_ID = 11;
    public static final int UUID_TYPE_ID = 12;
    public static final int TIMEUUID_TYPE_ID = 13;
    public static final int UTF8_TYPE_ID = 14;
    public static final int VARINT_TYPE_ID = 15;
    /**
     * IDs 16 to 20 hold null in the protocol 3 and 4 tables and lie past the end of the protocol 2
     * table, so codecFor builds a fresh handler for each of them on every call.
     */
    public static final int LIST_TYPE_ID = 16;
    public static final int MAP_TYPE_ID = 17;
    public static final int SET_TYPE_ID = 18;
    public static final int USER_TYPE_ID = 19;
    public static final int TUPLE_TYPE_ID = 20;
    /**
     * IDs 21 to 24 have codecs only in the protocol 4 table. Under protocols 2 and 3 they lie past
     * the end of the table, and codecFor returns null for them.
     */
    public static final int DATE_TYPE_ID = 21;
    public static final int TIME_TYPE_ID = 22;
    public static final int SHORT_TYPE_ID = 23;
    public static final int BYTE_TYPE_ID = 24;

    //
    // Supported native data types
    //

    private static final NativeTypeInfo asciiDataType = new NativeTypeInfo("AsciiType", "ASCII", ASCII_TYPE_ID, 2, Types.VARCHAR, 2000000000, 1, false, null, null, 3, new StringSqlType(factory, Types.VARCHAR, 2000000000L, ASCII_TYPE_ID));
    /**
     * The long and counter records differ only in their names, IDs, fourth argument and boolean
     * flag, which is true for counter alone. Both decode through the same long codec in every
     * table.
     */
    private static final NativeTypeInfo longDataType = new NativeTypeInfo("LongType", "BIGINT", LONG_TYPE_ID, 1, 25, 19, 1, false, 0, 0, 3, new NumericSqlType(25, 19, 0, LONG_TYPE_ID));
    /**
     * The only entry mapped to BinarySqlType: blobs surface as LONGVARBINARY, bounded by
     * Integer.MAX_VALUE.
     */
    private static final NativeTypeInfo bytesDataType = new NativeTypeInfo("BytesType", "BLOB", BYTES_TYPE_ID, 1, Types.LONGVARBINARY, Integer.MAX_VALUE, 1, false, null, null, 3, new BinarySqlType(Types.LONGVARBINARY, Integer.MAX_VALUE, BYTES_TYPE_ID));
    private static final NativeTypeInfo booleanDataType = new NativeTypeInfo("BooleanType", "BOOLEAN", BOOLEAN_TYPE_ID, 1, Types.BOOLEAN, 1, 1, false, null, null, 3, new BooleanSqlType(BOOLEAN_TYPE_ID));
    private static final NativeTypeInfo counterDataType = new NativeTypeInfo("CounterColumnType", "COUNTER", COUNTER_TYPE_ID, 2, 25, 19, 1, true, 0, 0, 3, new NumericSqlType(25, 19, 0, COUNTER_TYPE_ID));
    private static final NativeTypeInfo decimalDataType = new NativeTypeInfo("DecimalType", "DECIMAL", DECIMAL_TYPE_ID, 1, Types.DECIMAL, 38, 1, false, 0, 100, 3, new NumericSqlType(Types.DECIMAL, 38, 10, DECIMAL_TYPE_ID));
    private static final NativeTypeInfo doubleDataType = new NativeTypeInfo("DoubleType", "DOUBLE", DOUBLE_TYPE_ID, 1, Types.DOUBLE, 15, 1, false, 0, 0, 3, new NumericSqlType(Types.DOUBLE, 15, 0, DOUBLE_TYPE_ID));
    private static final NativeTypeInfo floatDataType = new NativeTypeInfo("FloatType", "FLOAT", FLOAT_TYPE_ID, 2, Types.REAL, 7, 1, false, 0, 0, 3, new NumericSqlType(Types.REAL, 7, 0, FLOAT_TYPE_ID));
    private static final NativeTypeInfo inetDataType = new NativeTypeInfo("InetAddressType", "INET", INET_TYPE_ID, 3, Types.VARCHAR, 39, 1, false, null, null, 3, new StringSqlType(factory, Types.VARCHAR, 39, INET_TYPE_ID));
    private static final NativeTypeInfo int32DataType = new NativeTypeInfo("Int32Type", "INT", INT32_TYPE_ID, 1, Types.INTEGER, 10, 1, false, 0, 0, 3, new NumericSqlType(Types.INTEGER, 10, 0, INT32_TYPE_ID));
    /**
     * Timestamp, date and time are the three entries built on DateTimeSqlType, and each passes its
     * JDBC type twice. Under protocols 2 and 3 only timestamp has a codec.
     */
    private static final NativeTypeInfo timestampDataType = new NativeTypeInfo("TimestampType", "TIMESTAMP", TIMESTAMP_TYPE_ID, 1, Types.TIMESTAMP, 23, 1, false, 0, 3, 3, new DateTimeSqlType(Types.TIMESTAMP, Types.TIMESTAMP, 3, TIMESTAMP_TYPE_ID));
    private static final NativeTypeInfo uuidDataType = new NativeTypeInfo("UUIDType", "UUID", UUID_TYPE_ID, 1, Types.CHAR, 36, 1, false, null, null, 3, new StringSqlType(factory, Types.CHAR, 36, UUID_TYPE_ID));
    private static final NativeTypeInfo timeUuidDataType = new NativeTypeInfo("TimeUUIDType", "TIMEUUID", TIMEUUID_TYPE_ID, 2, Types.CHAR, 36, 1, false, null, null, 3, new StringSqlType(factory, Types.CHAR, 36, TIMEUUID_TYPE_ID));
    /**
     * Its CQL name is VARCHAR, so fromCqlName("VARCHAR") returns this UTF8Type entry. The ASCII
     * type is found only as "ASCII", even though both decode with the same string codec.
     */
    private static final NativeTypeInfo utf8DataType = new NativeTypeInfo("UTF8Type", "VARCHAR", UTF8_TYPE_ID, 1, Types.VARCHAR, Integer.MAX_VALUE, 1, false, null, null, 3, new StringSqlType(factory, Types.VARCHAR, Integer.MAX_VALUE, UTF8_TYPE_ID));
    private static final NativeTypeInfo varintDataType = new NativeTypeInfo("IntegerType", "VARINT", VARINT_TYPE_ID, 2, Types.DECIMAL, 100, 1, false, 0, 0, 3, new NumericSqlType(Types.DECIMAL, 100, 0, VARINT_TYPE_ID));
    /**
     * Collections, user types and tuples are all exposed as LONGVARCHAR strings bounded by
     * Integer.MAX_VALUE, while codecFor gives them per-call handler objects rather than shared
     * codecs.
     */
    private static final NativeTypeInfo listDataType = new NativeTypeInfo("ListType", "LIST", LIST_TYPE_ID, 1, Types.LONGVARCHAR, Integer.MAX_VALUE, 1, false, null, null, 3, new StringSqlType(factory, Types.LONGVARCHAR, Integer.MAX_VALUE, LIST_TYPE_ID));
    private static final NativeTypeInfo mapDataType = new NativeTypeInfo("MapType", "MAP", MAP_TYPE_ID, 2, Types.LONGVARCHAR, Integer.MAX_VALUE, 1, false, null, null, 3, new StringSqlType(factory, Types.LONGVARCHAR, Integer.MAX_VALUE, MAP_TYPE_ID));
    private static final NativeTypeInfo setDataType = new NativeTypeInfo("SetType", "SET", SET_TYPE_ID, 3, Types.LONGVARCHAR, Integer.MAX_VALUE, 1, false, null, null, 3, new StringSqlType(factory, Types.LONGVARCHAR, Integer.MAX_VALUE, SET_TYPE_ID));
    private static final NativeTypeInfo userDataType = new NativeTypeInfo("UserType", "USERTYPE", USER_TYPE_ID, 4, Types.LONGVARCHAR, Integer.MAX_VALUE, 1, false, null, null, 3, new StringSqlType(factory, Types.LONGVARCHAR, Integer.MAX_VALUE, USER_TYPE_ID));
    private static final NativeTypeInfo tupleDataType = new NativeTypeInfo("TupleType", "TUPLE", TUPLE_TYPE_ID, 5, Types.LONGVARCHAR, Integer.MAX_VALUE, 1, false, null, null, 3, new StringSqlType(factory, Types.LONGVARCHAR, Integer.MAX_VALUE, TUPLE_TYPE_ID));
    private static final NativeTypeInfo dateDataType = new NativeTypeInfo("SimpleDateType", "DATE", DATE_TYPE_ID, 1, Types.DATE, 10, 1, false, 0, 0, 3, new DateTimeSqlType(Types.DATE, Types.DATE, 0, DATE_TYPE_ID));
    private static final NativeTypeInfo timeDataType = new NativeTypeInfo("TimeType", "TIME", TIME_TYPE_ID, 1, Types.TIME, 18, 1, false, 0, 9, 3, new DateTimeSqlType(Types.TIME, Types.TIME, 9, TIME_TYPE_ID));
    private static final NativeTypeInfo shortDataType = new NativeTypeInfo("ShortType", "SMALLINT", SHORT_TYPE_ID, 1, Types.SMALLINT, 5, 1, false, 0, 0, 3, new NumericSqlType(Types.SMALLINT, 5, 0, SHORT_TYPE_ID));
    private static final NativeTypeInfo byteDataType = new NativeTypeInfo("ByteType", "TINYINT", BYTE_TYPE_ID, 2, Types.TINYINT, 3, 1, false, 0, 0, 3, new NumericSqlType(Types.TINYINT, 3, 0, BYTE_TYPE_ID));

    /**
     * Protocol 2 has codecs only for IDs 1 to 15; codecFor gives collections and tuples their
     * handlers, and no codec to date, time, smallint or tinyint. ascii and text share one string
     * codec, and long and counter share one long codec.
     */
    private static final ValueFactory[] codecsV2 = new ValueFactory[]{
        StringCodecV2.INSTANCE,
        LongCodecV2.INSTANCE,
        BytesCodecV2.INSTANCE,
        BooleanCodecV2.INSTANCE,
        LongCodecV2.INSTANCE,
        DecimalCodecV2.INSTANCE,
        DoubleCodecV2.INSTANCE,
        FloatCodecV2.INSTANCE,
        InetCodecV2.INSTANCE,
        IntCodecV2.INSTANCE,
        TimestampCodecV2.INSTANCE,
        UuidCodecV2.INSTANCE,
        TimeUuidCodecV2.INSTANCE,
        StringCodecV2.INSTANCE,
        VarintCodecV2.INSTANCE
    };

    /**
     * Indexed by type ID minus one and 20 entries long. The null slots for IDs 16 to 20 send
     * codecFor into its switch, and IDs 21 to 24 fall past the end.
     */
    private static final ValueFactory[] codecsV3 = new ValueFactory[]{
        StringCodecV3.INSTANCE, // 1 ascii
        LongCodecV3.INSTANCE, // 2 long
        BytesCodecV3.INSTANCE, // 3 bytes
        BooleanCodecV3.INSTANCE, // 4 boolean
        LongCodecV3.INSTANCE, // 5 counter
        DecimalCodecV3.INSTANCE, // 6 decimal
        DoubleCodecV3.INSTANCE, // 7 double
        FloatCodecV3.INSTANCE, // 8 float
        InetCodecV3.INSTANCE, // 9 inet
        IntCodecV3.INSTANCE, // 10 int
        TimestampCodecV3.INSTANCE, // 11 timestamp
        UuidCodecV3.INSTANCE, // 12 uuid
        TimeUuidCodecV3.INSTANCE, // 13 timeuuid
        StringCodecV3.INSTANCE, // 14 text
        VarintCodecV3.INSTANCE, // 15 varint
        null, null, null, null, null // 16-20 complex
    };

    /**
     * Repeats the protocol 3 entries, reusing the same V3 codec singletons, then adds the four
     * binary4 codecs at indexes 20 to 23. All 24 IDs are therefore covered, and only 16 to 20 need
     * built handlers.
     */
    private static final ValueFactory[] codecsV4 = new ValueFactory[]{
        StringCodecV3.INSTANCE, // 1 ascii
        LongCodecV3.INSTANCE, // 2 long
        BytesCodecV3.INSTANCE, // 3 bytes
        BooleanCodecV3.INSTANCE, // 4 boolean
        LongCodecV3.INSTANCE, // 5 counter
        DecimalCodecV3.INSTANCE, // 6 decimal
        DoubleCodecV3.INSTANCE, // 7 double
        FloatCodecV3.INSTANCE, // 8 float
        InetCodecV3.INSTANCE, // 9 inet
        IntCodecV3.INSTANCE, // 10 int
        TimestampCodecV3.INSTANCE, // 11 timestamp
        UuidCodecV3.INSTANCE, // 12 uuid
        TimeUuidCodecV3.INSTANCE, // 13 timeuuid
        StringCodecV3.INSTANCE, // 14 text
        VarintCodecV3.INSTANCE, // 15 varint
        null, null, null, null, null, // 16-20 complex
        DateCodec.INSTANCE, // 21 date
        TimeCodec.INSTANCE, // 22 time
        SmallIntCodec.INSTANCE, // 23 smallint
        TinyIntCodec.INSTANCE  // 24 tinyint
    };

    // Shared reader handed to the collection codecs
    private static ProtocolV3Reader sharedContext = new ProtocolV3Reader();

    /**
     * One entry per ID constant, in ID order. Both static lookups walk this array from the start
     * and return the first entry whose field equals the argument.
     */
    public static final NativeTypeInfo[] ALL_TYPES = {
        asciiDataType,
        longDataType,
        bytesDataType,
        booleanDataType,
        counterDataType,
        decimalDataType,
        doubleDataType,
        floatDataType,
        inetDataType,
        int32DataType,
        timestampDataType,
        uuidDataType,
        timeUuidDataType,
        utf8DataType,
        varintDataType,
        listDataType,
        mapDataType,
        setDataType,
        userDataType,
        tupleDataType,
        dateDataType,
        timeDataType,
        shortDataType,
        byteDataType, 
    };

    /**
     * Set once by the constructor to one of the three static tables. The shown code never writes
     * into those tables. Any protocol other than 2, 3 or 4 leaves this null, and codecCount and
     * codecFor then throw NullPointerException.
     */
    private ValueFactory[] codecs;

    /**
     * Returns the native type associated with the specified class name.
     *
     * @param className the type class name, optionally followed by its parameters
     * @return the matching NativeTypeInfo
     * @throws IllegalArgumentException if the class name does not resolve to a known type.
     */
    public static NativeTypeInfo fromClassName(String className) {

        // Parameters follow the first '(', so 'ListType(Int32Type)' is cut to 'ListType'. A bare
        // 'Int32Type' has no '(', gives -1, and is compared whole.
        int ci = className.indexOf('(');

        // User type names carry their parameters after '['. The cut is forced to index 8, just
        // after 'UserType', so 'UserType[ks,addr,...]' becomes 'UserType' whatever follows.
        if (className.startsWith("UserType[")) {
            ci = "UserType".length();
        }

        if (ci != -1) {
            className = className.substring(0, ci);
        }

        // The comparison uses String.equals, so it is exact and case-sensitive: 'int32type' does
        // not match.
        for (NativeTypeInfo dt : ALL_TYPES) {
            if (dt.name.equals(className)) {
                return dt;
            }
        }

        // The message holds the stripped name, for example 'FooType' for the input 'FooType(x)',
        // not the original argument.
        throw new IllegalArgumentException(className);
    }

    /**
     * Returns the native type corresponding to the given CQL type name.
     *
     * @param name the CQL type name to look up.
     * @return the matching NativeTypeInfo
     * @throws IllegalArgumentException if {@code name} is not recognized.
     */
    public static NativeTypeInfo fromCqlName(String name) {

        // Exact, case-sensitive match on the CQL name: 'INT' resolves, but 'int' or 'text' throws.
        for (NativeTypeInfo dt : ALL_TYPES) {
            if (dt.typeName.equals(name)) {
                return dt;
            }
        }

        throw new IllegalArgumentException(name);

    }

    /**
     * Package-private. The protocol version alone selects the codec table.
     */
    DataTypes(int protocol) {
        if (protocol == 2) {
            codecs = codecsV2;
        } else if (protocol == 3) {
            codecs = codecsV3;
        } else if (protocol == 4) {
            codecs = codecsV4;
        }
    }

    /**
     * 15, 20 or 24 for protocols 2, 3 and 4 respectively.
     */
    public int codecCount() {
        return codecs.length;
    }

    /**
     * ndt.typeId is used here as the 1-based type ID. Scalar codecs are shared singletons.
     * Collection and tuple handlers are new objects per call, bound to this instance and to the
     * single static reader.
     */
    public ValueFactory codecFor(NativeTypeInfo ndt) {
        // IDs past the end of the table (collections under protocol 2) take the complex handlers.
        ValueFactory coded = ndt.typeId <= codecs.length ? codecs[ndt.typeId - 1] : null;
        // A non-null slot is a shared scalar codec and is returned as it is. For example, ID 14
        // under protocol 3 yields StringCodecV3.INSTANCE, the same object as ID 1.
        if (coded != null) {
            return coded;
        }

        // Only null slots and IDs past the end of the table reach this switch. Under protocol 2,
        // ID 16 (the table has 15 entries) gives a new ArrayValue, while ID 21 under protocol 2 or
        // 3 hits the default and yields null.
        switch (ndt.typeId) {
            case DataTypes.LIST_TYPE_ID:
                return new ArrayValue(this, sharedContext);

            case DataTypes.SET_TYPE_ID:
                return new SetValue(this, sharedContext);

            case DataTypes.MAP_TYPE_ID:
                return new MapValue(this, sharedContext);

            case DataTypes.TUPLE_TYPE_ID:
                return new TupleValue(this, sharedContext);
            // User types (ID 19) get the named tuple handler, and ID 20 gets the plain tuple
            // handler.
            case DataTypes.USER_TYPE_ID:
                return new NamedTupleValue(this, sharedContext);

            default:
                return null;
        }
    }

    /**
     * Looks up a codec from a class name in one call. An unknown class name throws
     * IllegalArgumentException from fromClassName, while a known type that has no codec for this
     * protocol returns null.
     */
    public ValueFactory codecForName(String name) {
        return codecFor(fromClassName(name));
    }
}
