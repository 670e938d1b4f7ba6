/*
 * Part of the Cassandra 2.x stand-in (see CassandraServer): the in-memory store of keyspaces, user
 * types, tables and their rows (kept in key order, clustering columns DESC where declared), the
 * reads and writes the CQL statements make of it, and the system tables of a 2.x server
 * (system.local, system.peers, system.schema_keyspaces, schema_columnfamilies, schema_columns)
 * computed from it when read.
 */
package stubs.cassandra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

final class Store {

    /** What a connection keeps between statements. */
    static final class Session {
        String keyspace;
    }

    static final class Column {
        final String name;
        final CqlType type;
        String kind = "regular";
        boolean desc;

        Column(String name, CqlType type) {
            this.name = name;
            this.type = type;
        }

        boolean isStatic() {
            return kind.equals("static");
        }
    }

    static final class Row {
        Object[] values;
        boolean marker;
    }

    static final class Table {
        final String keyspace;
        final String name;
        final List<Column> columns = new ArrayList<>();
        final List<Column> partition = new ArrayList<>();
        final List<Column> clustering = new ArrayList<>();
        String comment = "";
        boolean system;
        /**
         * Partitions here sort by the value of their key columns, while a Murmur3Partitioner
         * cluster orders them by token, so a SELECT across partitions returns them in another
         * order.
         */
        final TreeMap<Object[], Row> rows = new TreeMap<>((a, b) -> compareKeys(a, b, keyCount()));
        final TreeMap<Object[], Object[]> statics = new TreeMap<>((a, b) -> compareKeys(a, b, partition.size()));

        Table(String keyspace, String name) {
            this.keyspace = keyspace;
            this.name = name;
        }

        int keyCount() {
            return partition.size() + clustering.size();
        }

        Column column(String name) {
            return columns.stream().filter(c -> c.name.equals(name)).findFirst().orElse(null);
        }

        int compareKeys(Object[] a, Object[] b, int count) {
            for (int i = 0; i < count; i++) {
                int c = columns.get(i).type.compare(a[i], b[i]);
                if (c != 0) {
                    return columns.get(i).desc ? -c : c;
                }
            }
            return 0;
        }
    }

    record Keyspace(String name, String strategy, String options, boolean durable, Map<String, Table> tables, Map<String, CqlType> types) {
        Keyspace(String name, String strategy, String options, boolean durable) {
            this(name, strategy, options, durable, new TreeMap<>(), new TreeMap<>());
        }
    }

    /** A restriction of a WHERE clause: =, <, <=, >, >=, IN, CONTAINS, CONTAINS KEY. */
    record Rel(Column column, String op, List<Object> values) {
    }

    /** A change of one column: set, add (+), sub (-), put (c[k] = v), remove (DELETE c[k]). */
    record Op(Column column, String kind, Object key, Object value) {
    }

    /** A RESULT: Void (1), Rows (2), Set_keyspace (3) or Schema_change (5: change, target, keyspace, name). */
    record Result(int kind, String keyspace, String table, List<String> names, List<CqlType> types, List<Object[]> rows,
            String change, String target, String name) {
        static final Result VOID = new Result(1, null, null, null, null, null, null, null, null);

        static Result schemaChange(String change, String target, String keyspace, String name) {
            return new Result(5, keyspace, null, null, null, null, change, target, name);
        }
    }

    /**
     * These tables hold only the columns listed, while those of a real 2.x server have many more
     * (tokens and host_id in local, key_validator and compaction settings in
     * schema_columnfamilies); there is no system.schema_usertypes either, so user types never show
     * in schema reads.
     */
    private static final String[] SYSTEM_TABLES = {
        "CREATE TABLE system.local (key text PRIMARY KEY, bootstrapped text, cluster_name text, cql_version text, "
            + "data_center text, native_protocol_version text, partitioner text, rack text, release_version text)",
        "CREATE TABLE system.peers (peer inet PRIMARY KEY, data_center text, host_id uuid, rack text, "
            + "release_version text, rpc_address inet, schema_version uuid)",
        "CREATE TABLE system.schema_keyspaces (keyspace_name text PRIMARY KEY, durable_writes boolean, "
            + "strategy_class text, strategy_options text)",
        "CREATE TABLE system.schema_columnfamilies (keyspace_name text, columnfamily_name text, comment text, "
            + "PRIMARY KEY (keyspace_name, columnfamily_name))",
        "CREATE TABLE system.schema_columns (keyspace_name text, columnfamily_name text, column_name text, "
            + "component_index int, index_name text, index_options text, index_type text, type text, validator text, "
            + "PRIMARY KEY (keyspace_name, columnfamily_name, column_name))"};

    final Map<String, Keyspace> keyspaces = new TreeMap<>();
    String release = "2.2.8";
    /** Once set, the system keyspace takes no more changes. */
    boolean sealed;

    Store() {
        keyspaces.put("system", new Keyspace("system", "org.apache.cassandra.locator.LocalStrategy", "{}", true));
        Session session = new Session();
        for (String ddl : SYSTEM_TABLES) {
            new Cql(this, session, ddl).next().run();
        }
        keyspaces.get("system").tables().values().forEach(t -> t.system = true);
        sealed = true;
    }

    /** Release as a number: 2.1.9 is 20100 (the patch level does not count). */
    int releaseNumber() {
        String[] parts = release.split("\\.");
        return Integer.parseInt(parts[0]) * 10000 + Integer.parseInt(parts[1]) * 100;
    }

    /** Highest native protocol version of the release. */
    int maxProtocol() {
        int release = releaseNumber();
        return release < 20100 ? 2 : release < 20200 ? 3 : 4;
    }

    String cqlVersion() {
        int release = releaseNumber();
        return release < 20100 ? "3.1.7" : release < 20200 ? "3.2.0" : "3.3.1";
    }

    Keyspace keyspace(String name) {
        Keyspace ks = keyspaces.get(name);
        CqlError.raise(ks == null, CqlError.INVALID, "Keyspace '" + name + "' does not exist");
        return ks;
    }

    Keyspace keyspace(Session session, String name) {
        CqlError.raise(name == null && session.keyspace == null, CqlError.INVALID,
                "No keyspace has been specified. USE a keyspace, or explicitly specify keyspace.tablename");
        return keyspace(name == null ? session.keyspace : name);
    }

    Table table(Session session, String keyspace, String name) {
        Table table = keyspace(session, keyspace).tables.get(name);
        CqlError.raise(table == null, CqlError.INVALID, "unconfigured table " + name);
        return table;
    }

    /** The rows of a SELECT: the matching rows in key order, projected on columns (and UDT fields, -1 for none). */
    Result select(Table table, List<Column> columns, List<Integer> fields, List<String> names, List<CqlType> types,
            List<Rel> where, int limit) {
        List<Object[]> rows = new ArrayList<>();
        for (Object[] row : table.system ? systemRows(table) : rows(table)) {
            if ((limit <= 0 || rows.size() < limit) && where.stream().allMatch(r -> matches(r, row[table.columns.indexOf(r.column)]))) {
                Object[] out = new Object[columns.size()];
                for (int i = 0; i < out.length; i++) {
                    Object value = row[table.columns.indexOf(columns.get(i))];
                    out[i] = fields.get(i) < 0 || value == null ? value : ((List<?>) value).get(fields.get(i));
                }
                rows.add(out);
            }
        }
        return new Result(2, table.keyspace, table.name, names, types, rows, null, null, null);
    }

    /** Each row with every column, static ones included. */
    private static List<Object[]> rows(Table table) {
        List<Object[]> rows = new ArrayList<>();
        table.rows.forEach((key, value) -> {
            Object[] row = Arrays.copyOf(value.values, table.columns.size());
            Object[] statics = table.statics.get(key);
            for (int i = 0; statics != null && i < statics.length; i++) {
                row[i] = table.columns.get(i).isStatic() ? statics[i] : row[i];
            }
            rows.add(row);
        });
        return rows;
    }

    private static boolean matches(Rel rel, Object value) {
        CqlType type = rel.column.type;
        Object operand = rel.values.isEmpty() ? null : rel.values.get(0);
        if (value == null) {
            return false;
        } else if (rel.op.equals("IN")) {
            return rel.values.stream().anyMatch(v -> type.compare(value, v) == 0);
        } else if (rel.op.equals("CONTAINS KEY")) {
            return ((Map<?, ?>) value).containsKey(operand);
        } else if (rel.op.equals("CONTAINS")) {
            Collection<?> items = value instanceof Map<?, ?> map ? map.values() : (Collection<?>) value;
            return items.stream().anyMatch(v -> type.element().compare(v, operand) == 0);
        }
        int c = type.compare(value, operand);
        return rel.op.contains("=") && c == 0 || rel.op.contains("<") && c < 0 || rel.op.contains(">") && c > 0;
    }

    /** Applies the changes to the row of each key (full primary keys, or partition keys for static columns only). */
    void write(Table table, List<Object[]> keys, List<Op> ops, boolean insert) {
        int size = table.columns.size();
        for (Object[] key : keys) {
            Row row = null;
            if (insert || ops.stream().anyMatch(op -> !op.column.isStatic())) {
                row = table.rows.computeIfAbsent(key, k -> new Row());
                row.values = Arrays.copyOf(row.values == null ? key : row.values, size);
                row.marker |= insert;
            }
            Object[] statics = table.statics.get(key);
            if (ops.stream().anyMatch(op -> op.column.isStatic())) {
                statics = statics == null ? new Object[size] : Arrays.copyOf(statics, size);
                table.statics.put(Arrays.copyOf(key, table.partition.size()), statics);
            }
            for (Op op : ops) {
                Object[] target = op.column.isStatic() ? statics : row.values;
                int i = table.columns.indexOf(op.column);
                target[i] = op.column.type.stored(apply(op, target[i]));
            }
            if (row != null && !row.marker && Arrays.stream(row.values, table.keyCount(), size).allMatch(v -> v == null)) {
                table.rows.remove(key);
            }
            if (statics != null && Arrays.stream(statics).allMatch(v -> v == null)) {
                table.statics.remove(key);
            }
        }
    }

    /** The new value of a column (a copy when it is a collection) after one change. */
    @SuppressWarnings("unchecked")
    private static Object apply(Op op, Object old) {
        CqlType type = op.column.type;
        boolean add = op.kind.equals("add") || op.kind.equals("put");
        if (op.kind.equals("set")) {
            return op.value;
        } else if (type.kind.equals("counter")) {
            return (old == null ? 0L : (Long) old) + (add ? 1 : -1) * (Long) op.value;
        } else if (type.kind.equals("map")) {
            TreeMap<Object, Object> map = new TreeMap<>(type.args.get(0)::compare);
            map.putAll(old == null ? Map.of() : (Map<Object, Object>) old);
            if (op.key == null && add) {
                map.putAll((Map<Object, Object>) op.value);
            } else if (add && op.value != null) {
                map.put(op.key, op.value);
            } else {
                map.keySet().removeAll(op.key == null ? (Collection<Object>) op.value : List.of(op.key));
            }
            return map;
        }
        Collection<Object> items = type.kind.equals("list") ? new ArrayList<>() : new TreeSet<>(type.element()::compare);
        items.addAll(old == null ? List.of() : (Collection<Object>) old);
        if (op.key != null) {
            List<Object> list = (List<Object>) items;
            int index = (Integer) op.key;
            if (index < 0 || index >= list.size()) {
                throw CqlError.invalid(old == null ? "Attempted to " + (add ? "set" : "delete") + " an element on a list which is null"
                        : "List index " + index + " out of bound, list has size " + list.size());
            } else if (add && op.value != null) {
                list.set(index, op.value);
            } else {
                list.remove(index);
            }
        } else if (add) {
            items.addAll((Collection<Object>) op.value);
        } else {
            items.removeIf(v -> ((Collection<Object>) op.value).stream().anyMatch(x -> type.element().compare(v, x) == 0));
        }
        return items;
    }

    /** Deletes the rows whose key starts with a prefix (and the static row of a whole partition). */
    void delete(Table table, List<Object[]> prefixes) {
        for (Object[] prefix : prefixes) {
            table.rows.keySet().removeIf(key -> table.compareKeys(key, prefix, prefix.length) == 0);
            if (prefix.length == table.partition.size()) {
                table.statics.remove(prefix);
            }
        }
    }

    private List<Object[]> systemRows(Table table) {
        List<Object[]> rows = new ArrayList<>();
        if (table.name.equals("local")) {
            // Cluster name, data center and rack are fixed to the defaults of an unconfigured
            // server, where a real one takes them from its configuration and snitch.
            rows.add(new Object[] {"local", "COMPLETED", "Test Cluster", cqlVersion(), "datacenter1", String.valueOf(maxProtocol()),
                "org.apache.cassandra.dht.Murmur3Partitioner", "rack1", release});
        } else if (table.name.equals("schema_keyspaces")) {
            keyspaces.values().forEach(ks -> rows.add(new Object[] {ks.name, ks.durable, ks.strategy, ks.options}));
        }
        for (Keyspace ks : table.name.startsWith("schema_column") ? keyspaces.values() : List.<Keyspace>of()) {
            for (Table t : ks.tables.values()) {
                if (table.name.equals("schema_columnfamilies")) {
                    rows.add(new Object[] {t.keyspace, t.name, t.comment});
                    continue;
                }
                for (Column c : t.columns) {
                    boolean partition = c.kind.equals("partition_key");
                    int position = partition ? t.partition.indexOf(c) : t.clustering.indexOf(c);
                    Integer component = partition ? (t.partition.size() > 1 ? position : null) : position >= 0 ? Integer.valueOf(position)
                            : t.clustering.isEmpty() ? null : t.clustering.size();
                    String validator = c.desc ? CqlType.MARSHAL + "ReversedType(" + c.type.validator() + ")" : c.type.validator();
                    // index_name, index_options and index_type are always null, so no column ever
                    // reads as indexed, whereas a 2.x server fills them for a column with a
                    // secondary index.
                    rows.add(new Object[] {t.keyspace, t.name, c.name, component, null, null, null, c.kind, validator});
                }
            }
        }
        return rows;
    }
}
