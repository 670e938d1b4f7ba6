/*
 * Part of the Cassandra 2.x stand-in (see CassandraServer): a CQL type (the scalars, list, set,
 * map, tuple and user types, frozen or not), with what the server does per type: its
 * org.apache.cassandra.db.marshal validator name, its option in result metadata, the value it
 * makes of a literal, its order, and the bytes of a value in a given protocol version.
 */
package stubs.cassandra;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CqlType {

    static final String MARSHAL = "org.apache.cassandra.db.marshal.";
    /** CQL name, marshal class, option id; the last four came with 2.2 and protocol v4 */
    private static final String[][] SCALARS = {
        {"ascii", "AsciiType", "1"}, {"bigint", "LongType", "2"}, {"blob", "BytesType", "3"},
        {"boolean", "BooleanType", "4"}, {"counter", "CounterColumnType", "5"}, {"decimal", "DecimalType", "6"},
        {"double", "DoubleType", "7"}, {"float", "FloatType", "8"}, {"int", "Int32Type", "9"},
        {"timestamp", "TimestampType", "11"}, {"uuid", "UUIDType", "12"}, {"text", "UTF8Type", "13"},
        {"varint", "IntegerType", "14"}, {"timeuuid", "TimeUUIDType", "15"}, {"inet", "InetAddressType", "16"},
        {"date", "SimpleDateType", "17"}, {"time", "TimeType", "18"}, {"smallint", "ShortType", "19"},
        {"tinyint", "ByteType", "20"}};
    private static final Pattern TIMESTAMP = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{2})"
            + "(?::(\\d{2})(?:\\.(\\d{1,3}))?)?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");

    /** A scalar's CQL name, or list, set, map, tuple, udt */
    final String kind;
    final List<CqlType> args;
    final boolean frozen;
    /** Of a user type: keyspace, name and field names */
    final String keyspace;
    final String name;
    final List<String> fields;
    private final int scalar;

    private CqlType(String kind, List<CqlType> args, boolean frozen, String keyspace, String name, List<String> fields) {
        this.kind = kind;
        this.args = args;
        this.frozen = frozen;
        this.keyspace = keyspace;
        this.name = name;
        this.fields = fields;
        this.scalar = Arrays.stream(SCALARS).map(s -> s[0]).toList().indexOf(kind);
    }

    /** A scalar type by its CQL name, or null. */
    static CqlType scalar(String name) {
        CqlType type = new CqlType(name.equals("varchar") ? "text" : name, List.of(), false, null, null, null);
        return type.scalar < 0 ? null : type;
    }

    /** Release (major * 10000 + minor * 100) that brought the scalar type. */
    int since() {
        return scalar >= 15 ? 20200 : 20000;
    }

    static CqlType collection(String kind, List<CqlType> args) {
        return new CqlType(kind, args, false, null, null, null);
    }

    static CqlType tuple(List<CqlType> args) {
        return new CqlType("tuple", args, true, null, null, null);
    }

    static CqlType udt(String keyspace, String name, List<String> fields, List<CqlType> types) {
        return new CqlType("udt", types, false, keyspace, name, fields);
    }

    CqlType freeze() {
        return new CqlType(kind, args, true, keyspace, name, fields);
    }

    boolean isCollection() {
        return kind.equals("list") || kind.equals("set") || kind.equals("map");
    }

    /** Element type of a list or set, value type of a map. */
    CqlType element() {
        return args.get(args.size() - 1);
    }

    /** The type as CQL writes it. */
    String cql() {
        String inner = switch (kind) {
            case "udt" -> name;
            case "list", "set", "map", "tuple" -> kind + "<" + String.join(", ", args.stream().map(CqlType::cql).toList()) + ">";
            default -> kind;
        };
        return frozen && !kind.equals("tuple") ? "frozen<" + inner + ">" : inner;
    }

    /** The validator, as the 2.x schema tables hold it. */
    String validator() {
        String inner;
        if (scalar >= 0) {
            inner = MARSHAL + SCALARS[scalar][1];
        } else if (kind.equals("udt")) {
            StringBuilder text = new StringBuilder(MARSHAL + "UserType(" + keyspace + "," + hex(name));
            for (int i = 0; i < fields.size(); i++) {
                text.append(',').append(hex(fields.get(i))).append(':').append(args.get(i).validator());
            }
            inner = text.append(')').toString();
        } else {
            String name = Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + "Type(";
            inner = MARSHAL + name + String.join(",", args.stream().map(CqlType::validator).toList()) + ")";
        }
        return frozen ? MARSHAL + "FrozenType(" + inner + ")" : inner;
    }

    private static String hex(String text) {
        return HexFormat.of().formatHex(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes the type as an [option] of result metadata. */
    void option(DataOutputStream out, int version) throws IOException {
        boolean custom = scalar >= 15 && version < 4 || (kind.equals("udt") || kind.equals("tuple")) && version < 3;
        if (custom) {
            out.writeShort(0);
            CassandraServer.writeString(out, validator());
        } else if (scalar >= 0) {
            out.writeShort(Integer.parseInt(SCALARS[scalar][2]));
        } else if (kind.equals("udt")) {
            out.writeShort(0x30);
            CassandraServer.writeString(out, keyspace);
            CassandraServer.writeString(out, name);
            out.writeShort(fields.size());
            for (int i = 0; i < fields.size(); i++) {
                CassandraServer.writeString(out, fields.get(i));
                args.get(i).option(out, version);
            }
        } else {
            out.writeShort(switch (kind) {
                case "list" -> 0x20;
                case "map" -> 0x21;
                case "set" -> 0x22;
                default -> 0x31;
            });
            if (kind.equals("tuple")) {
                out.writeShort(args.size());
            }
            for (CqlType arg : args) {
                arg.option(out, version);
            }
        }
    }

    /** The value of a literal, for the column or field named by what. */
    Object value(Cql.Term term, String what) {
        Object value = null;
        try {
            value = term.kind == Cql.Term.NULL ? null : convert(term, what);
        } catch (IllegalArgumentException | ArithmeticException | UnknownHostException | java.time.DateTimeException e) {
            value = null;
        }
        if (value == null && term.kind != Cql.Term.NULL) {
            throw CqlError.invalid("Invalid " + term.kindName() + " constant (" + term.text + ") for \"" + what + "\" of type " + cql());
        }
        return value;
    }

    private Object convert(Cql.Term term, String what) throws UnknownHostException {
        String text = term.text;
        switch (term.kind) {
            case Cql.Term.STRING:
                return switch (kind) {
                    // An ascii column takes any string here, unlike Cassandra, which rejects a
                    // literal with a non-ASCII character; encode then writes each such character
                    // as '?' through US_ASCII.
                    case "ascii", "text" -> text;
                    // Only the forms matched by TIMESTAMP are read here; a quoted whole number,
                    // which Cassandra takes as milliseconds since the epoch, is rejected.
                    case "timestamp" -> parseTimestamp(text);
                    case "date" -> LocalDate.parse(text.trim());
                    case "time" -> LocalTime.parse(text.trim()).toNanoOfDay();
                    // Only numeric IPv4 or IPv6 text is accepted here, while Cassandra's
                    // InetAddressType hands any text to InetAddress.getByName, so a host name
                    // would be looked up there.
                    case "inet" -> text.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*") ? InetAddress.getByName(text) : null;
                    default -> null;
                };
            case Cql.Term.NUMBER:
                boolean whole = text.matches("-?\\d+");
                return switch (kind) {
                    case "bigint", "counter", "timestamp", "time" -> whole ? Long.parseLong(text) : null;
                    case "int" -> whole ? Integer.parseInt(text) : null;
                    case "smallint" -> whole ? Short.parseShort(text) : null;
                    case "tinyint" -> whole ? Byte.parseByte(text) : null;
                    case "varint" -> whole ? new BigInteger(text) : null;
                    case "decimal" -> new BigDecimal(text);
                    case "double" -> Double.parseDouble(text);
                    case "float" -> Float.parseFloat(text);
                    default -> null;
                };
            case Cql.Term.BOOLEAN:
                return kind.equals("boolean") ? Boolean.valueOf(text) : null;
            case Cql.Term.BLOB:
                return kind.equals("blob") ? HexFormat.of().parseHex(text.substring(2)) : null;
            case Cql.Term.UUID:
                UUID uuid = UUID.fromString(text);
                return kind.equals("uuid") || kind.equals("timeuuid") && uuid.version() == 1 ? uuid : null;
            case Cql.Term.TUPLE:
                if (!kind.equals("tuple") || term.items.size() > args.size()) {
                    return null;
                }
                Object[] tuple = new Object[args.size()];
                for (int i = 0; i < term.items.size(); i++) {
                    tuple[i] = args.get(i).value(term.items.get(i), what);
                }
                return Arrays.asList(tuple);
            case Cql.Term.LIST:
            case Cql.Term.SET:
                if (!kind.equals(term.kind == Cql.Term.LIST ? "list" : "set")) {
                    return null;
                }
                Collection<Object> items = kind.equals("list") ? new ArrayList<>() : new TreeSet<>(element()::compare);
                for (Cql.Term item : term.items) {
                    items.add(element(element().value(item, what)));
                }
                return items;
            case Cql.Term.MAP:
                if (kind.equals("udt")) {
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < term.items.size(); i++) {
                        int field = fields.indexOf(term.items.get(i).text);
                        CqlError.raise(term.items.get(i).kind != Cql.Term.IDENT || field < 0, CqlError.INVALID,
                                "Unknown field '" + term.items.get(i).text + "' in value of user defined type " + name);
                        values[field] = args.get(field).value(term.values.get(i), what);
                    }
                    return Arrays.asList(values);
                }
                if (kind.equals("set") && term.items.isEmpty()) {
                    return new TreeSet<>(element()::compare);
                }
                if (!kind.equals("map")) {
                    return null;
                }
                TreeMap<Object, Object> map = new TreeMap<>(args.get(0)::compare);
                for (int i = 0; i < term.items.size(); i++) {
                    map.put(element(args.get(0).value(term.items.get(i), what)), element(element().value(term.values.get(i), what)));
                }
                return map;
            default:
                return null;
        }
    }

    /** The value as stored: an empty collection that is not frozen is null. */
    Object stored(Object value) {
        boolean empty = value instanceof Collection<?> c && c.isEmpty() || value instanceof Map<?, ?> m && m.isEmpty();
        return empty && isCollection() && !frozen ? null : value;
    }

    private static Object element(Object value) {
        CqlError.raise(value == null, CqlError.INVALID, "null is not supported inside collections");
        return value;
    }

    private static long parseTimestamp(String text) {
        Matcher m = TIMESTAMP.matcher(text.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException(text);
        }
        LocalDateTime time = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                m.group(5) == null ? 0 : Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)),
                m.group(7) == null ? 0 : Integer.parseInt((m.group(7) + "00").substring(0, 3)) * 1000000);
        // A timestamp without a zone is read as UTC here, whereas Cassandra uses the time zone of
        // the coordinator node that handles the request.
        String zone = m.group(8) == null ? "Z" : m.group(8).replaceFirst("^([+-]\\d{2})(\\d{2})$", "$1:$2");
        return time.toInstant(ZoneOffset.of(zone)).toEpochMilli();
    }

    /** Orders two values of the type; null comes first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        switch (kind) {
            case "blob":
                return Arrays.compareUnsigned((byte[]) a, (byte[]) b);
            case "inet":
                return Arrays.compareUnsigned(((InetAddress) a).getAddress(), ((InetAddress) b).getAddress());
            case "timeuuid":
                int byTime = Long.compare(((UUID) a).timestamp(), ((UUID) b).timestamp());
                return byTime != 0 ? byTime : ((UUID) a).compareTo((UUID) b);
            case "map":
                return compareAll(new ArrayList<>(((Map) a).entrySet()), new ArrayList<>(((Map) b).entrySet()));
            case "list", "set", "tuple", "udt":
                return compareAll(new ArrayList<>((Collection) a), new ArrayList<>((Collection) b));
            default:
                // A uuid falls here to UUID.compareTo, which orders by the signed high and low
                // longs, while Cassandra's UUIDType orders by version first and time-based ones by
                // timestamp; text likewise orders by UTF-16 units here, not by UTF-8 bytes as
                // UTF8Type does.
                return ((Comparable) a).compareTo(b);
        }
    }

    private int compareAll(List<?> a, List<?> b) {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int c;
            if (a.get(i) instanceof Map.Entry<?, ?> x && b.get(i) instanceof Map.Entry<?, ?> y) {
                c = args.get(0).compare(x.getKey(), y.getKey());
                c = c != 0 ? c : args.get(1).compare(x.getValue(), y.getValue());
            } else {
                c = (kind.equals("tuple") || kind.equals("udt") ? args.get(i) : element()).compare(a.get(i), b.get(i));
            }
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.size(), b.size());
    }

    /** The bytes of a value that is not null; collections count and size elements by version. */
    byte[] encode(Object value, int version) {
        return switch (kind) {
            case "ascii" -> ((String) value).getBytes(StandardCharsets.US_ASCII);
            case "text" -> ((String) value).getBytes(StandardCharsets.UTF_8);
            case "blob" -> (byte[]) value;
            case "varint" -> ((BigInteger) value).toByteArray();
            case "inet" -> ((InetAddress) value).getAddress();
            case "decimal" -> ByteBuffer.allocate(4 + ((BigDecimal) value).unscaledValue().toByteArray().length)
                    .putInt(((BigDecimal) value).scale()).put(((BigDecimal) value).unscaledValue().toByteArray()).array();
            case "uuid", "timeuuid" -> ByteBuffer.allocate(16).putLong(((UUID) value).getMostSignificantBits())
                    .putLong(((UUID) value).getLeastSignificantBits()).array();
            case "bigint", "counter", "timestamp", "time" -> ByteBuffer.allocate(8).putLong((Long) value).array();
            case "int" -> ByteBuffer.allocate(4).putInt((Integer) value).array();
            case "smallint" -> ByteBuffer.allocate(2).putShort((Short) value).array();
            case "tinyint" -> new byte[] {(Byte) value};
            case "boolean" -> new byte[] {(byte) ((Boolean) value ? 1 : 0)};
            case "double" -> ByteBuffer.allocate(8).putDouble((Double) value).array();
            case "float" -> ByteBuffer.allocate(4).putFloat((Float) value).array();
            case "date" -> ByteBuffer.allocate(4).putInt((int) (((LocalDate) value).toEpochDay() + Integer.MIN_VALUE)).array();
            default -> encodeComplex(value, version);
        };
    }

    private byte[] encodeComplex(Object value, int version) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            if (kind.equals("tuple") || kind.equals("udt")) {
                List<?> values = (List<?>) value;
                for (int i = 0; i < values.size(); i++) {
                    byte[] field = values.get(i) == null ? null : args.get(i).encode(values.get(i), version);
                    out.writeInt(field == null ? -1 : field.length);
                    out.write(field == null ? new byte[0] : field);
                }
                return bytes.toByteArray();
            }
            List<byte[]> parts = new ArrayList<>();
            if (value instanceof Map<?, ?> map) {
                map.forEach((k, v) -> {
                    parts.add(args.get(0).encode(k, version));
                    parts.add(element().encode(v, version));
                });
            } else {
                ((Collection<?>) value).forEach(v -> parts.add(element().encode(v, version)));
            }
            int count = value instanceof Map<?, ?> ? parts.size() / 2 : parts.size();
            if (version < 3) {
                out.writeShort(count);
            } else {
                out.writeInt(count);
            }
            for (byte[] part : parts) {
                if (version < 3) {
                    out.writeShort(part.length);
                } else {
                    out.writeInt(part.length);
                }
                out.write(part);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
