/*
 * Part of the Cassandra 2.x stand-in (see CassandraServer): reads CQL text as a Cassandra 2.x
 * server does and makes each statement a step on the Store. Names, types and literals are resolved
 * while reading, so a statement (a batch as a whole) fails before it changes anything. Served:
 * USE; SELECT; INSERT; UPDATE; DELETE; BEGIN BATCH ... APPLY BATCH; CREATE KEYSPACE, TYPE, TABLE;
 * ALTER TABLE ADD; DROP KEYSPACE, TABLE.
 */
package stubs.cassandra;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tokenizes the whole text once in the constructor, then single or next reads statements by
 * recursive descent over the tokens, checking each name, type and value against the Store as it
 * goes. Each statement comes back as a Stmt closure whose run makes the change or query on the
 * Store, so the Store is left as it was until run is called. A batch is read in full before its
 * closure exists, so one bad inner statement stops the whole batch. Everything the reading needs
 * from the Store is looked up before run.
 */
final class Cql {

    /** A literal as written. */
    static final class Term {
        static final int STRING = 1, NUMBER = 2, BOOLEAN = 3, BLOB = 4, UUID = 5, NULL = 6, IDENT = 7, LIST = 8, SET = 9,
                MAP = 10, TUPLE = 11;
        private static final String[] NAMES = {"", "STRING", "INTEGER", "BOOLEAN", "HEX", "UUID", "NULL", "IDENTIFIER",
            "list literal", "set literal", "map literal", "tuple literal"};
        final int kind;
        final String text;
        /** Elements; the keys of a map */
        final List<Term> items = new ArrayList<>();
        /** The values of a map */
        final List<Term> values = new ArrayList<>();

        Term(int kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        String kindName() {
            return kind == NUMBER && !text.matches("-?\\d+") ? "FLOAT" : NAMES[kind];
        }
    }

    /** A statement ready to run. */
    interface Stmt {
        Store.Result run();
    }

    private record Tok(int kind, String text, int pos) {
    }

    private static final int ID = 1, QID = 2, STR = 3, NUM = 4, HEX = 5, UID = 6, SYM = 7, EOF = 8;
    private static final Pattern NUMBER = Pattern.compile("-?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");
    private static final Pattern UUID = Pattern.compile("\\p{XDigit}{8}-(\\p{XDigit}{4}-){3}\\p{XDigit}{12}(?![\\w-])");
    private static final String STATIC_ONLY = "Static columns are only useful (and thus allowed) if the table has at least one "
            + "clustering column";
    private static final Pattern WORD = Pattern.compile("0[xX]\\p{XDigit}*|[A-Za-z][A-Za-z0-9_]*");

    private final Store store;
    private final Store.Session session;
    private final String text;
    private final List<Tok> toks = new ArrayList<>();
    private int at;

    Cql(Store store, Store.Session session, String text) {
        this.store = store;
        this.session = session;
        this.text = text;
        tokenize();
    }

    /** The one statement of the text (a trailing ';' allowed). */
    Stmt single() {
        Stmt stmt = statement();
        accept(";");
        if (peek().kind != EOF) {
            throw syntax();
        }
        return stmt;
    }

    /** The next of the ';'-separated statements of the text, or null after the last. */
    Stmt next() {
        while (accept(";")) {
            continue;
        }
        return peek().kind == EOF ? null : statement();
    }

    private void tokenize() {
        int n = text.length();
        for (int i = 0; i < n; ) {
            char c = text.charAt(i);
            int start = i;
            Matcher m;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (text.startsWith("--", i) || text.startsWith("//", i)) {
                i = text.indexOf('\n', i) < 0 ? n : text.indexOf('\n', i);
            } else if (c == '\'' || c == '"') {
                StringBuilder value = new StringBuilder();
                for (i++; i >= n || text.charAt(i) != c || i + 1 < n && text.charAt(i + 1) == c; i++) {
                    if (i >= n) {
                        throw new CqlError(CqlError.SYNTAX, position(start) + " mismatched character '<EOF>' expecting '" + c + "'");
                    }
                    value.append(text.charAt(i));
                    i += text.charAt(i) == c ? 1 : 0;
                }
                i++;
                toks.add(new Tok(c == '"' ? QID : STR, value.toString(), start));
            } else if ((m = UUID.matcher(text).region(i, n)).lookingAt()
                    || (Character.isDigit(c) || c == '-' && !valueEnds() || c == '.') && !text.startsWith("0x", i)
                    && !text.startsWith("0X", i) && (m = NUMBER.matcher(text).region(i, n)).lookingAt()) {
                i = m.end();
                toks.add(new Tok(m.pattern() == UUID ? UID : NUM, m.group(), start));
            } else if ((m = WORD.matcher(text).region(i, n)).lookingAt()) {
                i = m.end();
                boolean hex = Character.isDigit(c);
                toks.add(new Tok(hex ? HEX : ID, hex ? m.group() : m.group().toLowerCase(), start));
            } else {
                boolean pair = text.startsWith("<=", i) || text.startsWith(">=", i) || text.startsWith("!=", i);
                String sym = pair ? text.substring(i, i + 2) : String.valueOf(c);
                if ("()[]{},;.=<>:+-*?!".indexOf(c) < 0) {
                    throw new CqlError(CqlError.SYNTAX, position(i) + " no viable alternative at character '" + c + "'");
                }
                i += sym.length();
                toks.add(new Tok(SYM, sym, start));
            }
        }
        toks.add(new Tok(EOF, "<EOF>", n));
    }

    /** Whether the last token ends a value, so that a '-' after it is an operator. */
    private boolean valueEnds() {
        Tok last = toks.isEmpty() ? null : toks.get(toks.size() - 1);
        return last != null && (last.kind != SYM || ")]}".contains(last.text));
    }

    private String position(int pos) {
        int line = 1 + (int) text.substring(0, pos).chars().filter(ch -> ch == '\n').count();
        return "line " + line + ":" + (pos - text.lastIndexOf('\n', pos - 1) - 1);
    }

    private CqlError syntax() {
        Tok t = peek();
        return new CqlError(CqlError.SYNTAX, position(t.pos) + " no viable alternative at input '" + t.text + "'");
    }

    private Tok peek() {
        return toks.get(at);
    }

    private boolean is(String word) {
        return (peek().kind == ID || peek().kind == SYM) && peek().text.equals(word);
    }

    private boolean accept(String word) {
        boolean match = is(word);
        at += match ? 1 : 0;
        return match;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw syntax();
        }
    }

    private String name() {
        if (peek().kind != ID && peek().kind != QID) {
            throw syntax();
        }
        return toks.get(at++).text;
    }

    private int integer() {
        if (peek().kind != NUM || !peek().text.matches("\\d+")) {
            throw syntax();
        }
        return Integer.parseInt(toks.get(at++).text);
    }

    private Term term() {
        Tok t = toks.get(at++);
        switch (t.kind) {
            case STR, NUM, HEX, UID, QID:
                return new Term(new int[] {0, Term.IDENT, Term.IDENT, Term.STRING, Term.NUMBER, Term.BLOB, Term.UUID}[t.kind], t.text);
            case ID:
                return switch (t.text) {
                    case "true", "false" -> new Term(Term.BOOLEAN, t.text);
                    case "null" -> new Term(Term.NULL, t.text);
                    case "nan" -> new Term(Term.NUMBER, "NaN");
                    case "infinity" -> new Term(Term.NUMBER, "Infinity");
                    default -> new Term(Term.IDENT, t.text);
                };
            default:
                break;
        }
        if (t.text.equals("-") && accept("infinity")) {
            return new Term(Term.NUMBER, "-Infinity");
        } else if (t.text.equals("[") || t.text.equals("(") || t.text.equals("{")) {
            String close = t.text.equals("[") ? "]" : t.text.equals("(") ? ")" : "}";
            Term term = new Term(close.equals("]") ? Term.LIST : close.equals(")") ? Term.TUPLE : Term.MAP, t.text);
            if (!accept(close)) {
                do {
                    term.items.add(term());
                    if (close.equals("}") && (term.items.size() == 1 ? is(":") : !term.values.isEmpty())) {
                        expect(":");
                        term.values.add(term());
                    }
                } while (accept(","));
                expect(close);
            }
            return close.equals("}") && term.values.size() < term.items.size() ? set(term) : term;
        }
        at--;
        throw syntax();
    }

    private static Term set(Term braces) {
        Term set = new Term(Term.SET, braces.text);
        set.items.addAll(braces.items);
        return set;
    }

    private Stmt statement() {
        if (accept("select")) {
            return select();
        } else if (accept("insert")) {
            return insert();
        } else if (accept("update")) {
            return update();
        } else if (accept("delete")) {
            return delete();
        } else if (accept("begin")) {
            return batch();
        } else if (accept("create")) {
            return create();
        } else if (accept("alter")) {
            expect("table");
            return alter();
        } else if (accept("drop")) {
            return drop();
        }
        expect("use");
        String name = name();
        store.keyspace(name);
        return () -> {
            session.keyspace = name;
            return new Store.Result(3, name, null, null, null, null, null, null, null);
        };
    }

    private Store.Table table() {
        String first = name();
        return accept(".") ? store.table(session, first, name()) : store.table(session, null, first);
    }

    private static Store.Table writable(Store.Table table) {
        CqlError.raise(table.system, CqlError.UNAUTHORIZED, "system keyspace is not user-modifiable.");
        return table;
    }

    private static Store.Column column(Store.Table table, String name, String where) {
        Store.Column column = table.column(name);
        CqlError.raise(column == null, CqlError.INVALID, "Undefined name " + name + " in " + where);
        return column;
    }

    /**
     * Only plain column names and user-type fields can be selected here. DISTINCT, COUNT(*),
     * WRITETIME, TTL, AS aliases and an ORDER BY clause are all accepted by Cassandra, but each
     * gives a syntax error in this stub. For example, in "SELECT DISTINCT k FROM t", "distinct" is
     * read as a column name and then "k" fails the expected FROM.
     */
    private Stmt select() {
        List<String[]> selected = new ArrayList<>();
        if (!accept("*")) {
            do {
                String name = name();
                selected.add(new String[] {name, accept(".") ? name() : null});
            } while (accept(","));
        }
        expect("from");
        Store.Table table = table();
        if (selected.isEmpty()) {
            table.columns.forEach(c -> selected.add(new String[] {c.name, null}));
        }
        List<Store.Column> columns = new ArrayList<>();
        List<Integer> fields = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<CqlType> types = new ArrayList<>();
        for (String[] s : selected) {
            Store.Column c = column(table, s[0], "selection clause");
            int field = s[1] == null ? -1 : c.type.kind.equals("udt") ? c.type.fields.indexOf(s[1]) : -2;
            CqlError.raise(s[1] != null && field < 0, CqlError.INVALID,
                    "Invalid field selection: " + c.name + " of type " + c.type.cql() + " has no field " + s[1]);
            columns.add(c);
            fields.add(field);
            names.add(s[1] == null ? c.name : c.name + "." + s[1]);
            types.add(field < 0 ? c.type : c.type.args.get(field));
        }
        List<Store.Rel> where = accept("where") ? relations(table) : List.of();
        int limit = accept("limit") ? integer() : -1;
        if (limit == 0) {
            throw CqlError.invalid("LIMIT must be strictly positive");
        } else if (accept("allow")) {
            expect("filtering");
        }
        return () -> store.select(table, columns, fields, names, types, where, limit);
    }

    private List<Store.Rel> relations(Store.Table table) {
        List<Store.Rel> rels = new ArrayList<>();
        do {
            Store.Column c = column(table, name(), "where clause");
            List<Object> values = new ArrayList<>();
            String op = peek().text.toUpperCase();
            if (accept("in")) {
                expect("(");
                while (!accept(")")) {
                    accept(",");
                    values.add(notNull(c, c.type.value(term(), c.name)));
                }
            } else if (accept("contains")) {
                op = accept("key") ? "CONTAINS KEY" : op;
                boolean key = op.endsWith("KEY");
                CqlError.raise(!c.type.isCollection() || key && !c.type.kind.equals("map"), CqlError.INVALID,
                        "Cannot use " + op + " on non-" + (key ? "map" : "collection") + " column " + c.name);
                values.add(notNull(c, (key ? c.type.args.get(0) : c.type.element()).value(term(), c.name)));
            } else if (op.equals("!=")) {
                throw CqlError.invalid("Unsupported \"!=\" relation: " + c.name + " != " + toks.get(at + 1).text);
            } else if (peek().kind == SYM && List.of("=", "<", "<=", ">", ">=").contains(op)) {
                at++;
                values.add(notNull(c, c.type.value(term(), c.name)));
            } else {
                throw syntax();
            }
            rels.add(new Store.Rel(c, op, values));
        } while (accept("and"));
        return rels;
    }

    private static Object notNull(Store.Column column, Object value) {
        CqlError.raise(value == null, CqlError.INVALID, "Invalid null value in condition for column " + column.name);
        return value;
    }

    /**
     * USING TTL, USING TIMESTAMP and IF NOT EXISTS are not read, though Cassandra accepts them.
     * Any of them left after the VALUES list makes single, or the batch loop, end in a syntax
     * error.
     */
    private Stmt insert() {
        expect("into");
        Store.Table table = writable(table());
        List<Store.Column> columns = list("(", () -> column(table, name(), "INSERT column list"), ")");
        expect("values");
        List<Term> terms = list("(", this::term, ")");
        CqlError.raise(terms.size() != columns.size(), CqlError.INVALID, "Unmatched column names/values");
        Object[] key = new Object[table.keyCount()];
        List<Store.Op> ops = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            Store.Column c = columns.get(i);
            Object value = c.type.value(terms.get(i), c.name);
            int k = table.columns.indexOf(c);
            if (k < key.length) {
                key[k] = value;
            } else {
                ops.add(new Store.Op(c, "set", null, value));
            }
        }
        for (int k = 0; k < key.length; k++) {
            Store.Column c = table.columns.get(k);
            boolean partition = c.kind.equals("partition_key");
            CqlError.raise(!columns.contains(c), CqlError.INVALID,
                    (partition ? "Some partition key parts are missing: " : "Some clustering keys are missing: ") + c.name);
            CqlError.raise(key[k] == null, CqlError.INVALID, "Invalid null value for " + (partition ? "partition" : "clustering") + " key part " + c.name);
        }
        return done(() -> store.write(table, List.<Object[]>of(key), ops, true));
    }

    /**
     * Cassandra accepts USING before SET, an IF condition after WHERE and a list prepend written
     * "l = [1] + l". None of them is read here. A prepend is taken as a plain set of [1], so the
     * following '+' fails the expected WHERE with a syntax error.
     */
    private Stmt update() {
        Store.Table table = writable(table());
        expect("set");
        List<Store.Op> ops = new ArrayList<>();
        do {
            Store.Column c = column(table, name(), "SET part");
            CqlType type = c.type;
            if (table.columns.indexOf(c) < table.keyCount()) {
                throw CqlError.invalid("PRIMARY KEY part " + c.name + " found in SET part");
            } else if (accept("[")) {
                Term key = term();
                expect("]");
                expect("=");
                Term value = term();
                CqlError.raise(!type.kind.equals("list") && !type.kind.equals("map") || type.frozen, CqlError.INVALID,
                        "Invalid operation (" + c.name + "[" + key.text + "] = " + value.text + ") for non list/map column " + c.name);
                Object k = (type.kind.equals("list") ? CqlType.scalar("int") : type.args.get(0)).value(key, c.name);
                ops.add(new Store.Op(c, "put", notNull(c, k), type.element().value(value, c.name)));
                continue;
            }
            expect("=");
            String next = at + 1 < toks.size() ? toks.get(at + 1).text : "";
            if ((peek().kind == ID || peek().kind == QID) && peek().text.equals(c.name) && (next.equals("+") || next.equals("-"))) {
                at += 2;
                Term value = term();
                if (!type.isCollection() && !type.kind.equals("counter") || type.frozen) {
                    throw CqlError.invalid("Invalid operation (" + c.name + " = " + c.name + " " + next + " " + value.text
                            + ") for non counter column " + c.name);
                }
                CqlType operand = type.kind.equals("counter") ? CqlType.scalar("bigint")
                        : type.kind.equals("map") && next.equals("-") ? CqlType.collection("set", List.of(type.args.get(0))) : type;
                ops.add(new Store.Op(c, next.equals("+") ? "add" : "sub", null, notNull(c, operand.value(value, c.name))));
            } else if (type.kind.equals("counter")) {
                throw CqlError.invalid("Cannot set the value of counter column " + c.name
                        + " (counters can only be incremented/decremented, not set)");
            } else {
                ops.add(new Store.Op(c, "set", null, type.value(term(), c.name)));
            }
        } while (accept(","));
        expect("where");
        List<Store.Rel> where = relations(table);
        boolean statics = ops.stream().allMatch(op -> op.column().isStatic())
                && where.stream().noneMatch(r -> r.column().kind.equals("clustering_key"));
        List<Object[]> keys = keys(table, where, statics ? table.partition.size() : table.keyCount());
        return done(() -> store.write(table, keys, ops, false));
    }

    private Stmt delete() {
        List<String> names = new ArrayList<>();
        List<Term> elements = new ArrayList<>();
        while (!is("from")) {
            accept(",");
            names.add(name());
            elements.add(accept("[") ? term() : null);
            if (elements.get(elements.size() - 1) != null) {
                expect("]");
            }
        }
        expect("from");
        Store.Table table = writable(table());
        List<Store.Op> ops = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            Store.Column c = column(table, names.get(i), "DELETE");
            Term element = elements.get(i);
            CqlError.raise(table.columns.indexOf(c) < table.keyCount(), CqlError.INVALID,
                    "Invalid identifier " + c.name + " for deletion (should not be a PRIMARY KEY part)");
            CqlError.raise(element != null && (!c.type.kind.equals("list") && !c.type.kind.equals("map") || c.type.frozen), CqlError.INVALID,
                    "Invalid deletion operation for non list/map column " + c.name);
            CqlType keyType = c.type.kind.equals("list") ? CqlType.scalar("int") : c.type.args.isEmpty() ? null : c.type.args.get(0);
            Object key = element == null ? null : notNull(c, keyType.value(element, c.name));
            ops.add(new Store.Op(c, element == null ? "set" : "remove", key, null));
        }
        expect("where");
        List<Store.Rel> where = relations(table);
        int required = table.partition.size();
        if (ops.stream().anyMatch(op -> !op.column().isStatic())) {
            required = table.keyCount();
        } else if (ops.isEmpty()) {
            required += (int) table.clustering.stream().filter(c -> where.stream().anyMatch(r -> r.column() == c)).count();
        }
        List<Object[]> keys = keys(table, where, required);
        return done(() -> {
            if (ops.isEmpty()) {
                store.delete(table, keys);
            } else {
                store.write(table, keys, ops, false);
            }
        });
    }

    /** The keys the = and IN restrictions of the first count key columns name; no other restriction is allowed. */
    private static List<Object[]> keys(Store.Table table, List<Store.Rel> where, int count) {
        List<Object[]> keys = new ArrayList<>();
        keys.add(new Object[count]);
        for (Store.Rel rel : where) {
            int k = table.columns.indexOf(rel.column());
            CqlError.raise(k >= count, CqlError.INVALID, k < table.keyCount() ? "PRIMARY KEY column \"" + rel.column().name
                    + "\" cannot be restricted" : "Non PRIMARY KEY columns found in where clause: " + rel.column().name);
            CqlError.raise(!rel.op().equals("=") && !rel.op().equals("IN"), CqlError.INVALID,
                    "Invalid operator " + rel.op() + " for PRIMARY KEY part " + rel.column().name);
        }
        for (int k = 0; k < count; k++) {
            Store.Column c = table.columns.get(k);
            Store.Rel rel = where.stream().filter(r -> r.column() == c).findFirst()
                    .orElseThrow(() -> CqlError.invalid("Missing mandatory PRIMARY KEY part " + c.name));
            List<Object[]> next = new ArrayList<>();
            for (Object[] key : keys) {
                for (Object value : rel.values()) {
                    Object[] copy = key.clone();
                    copy[k] = value;
                    next.add(copy);
                }
            }
            keys = next;
        }
        return keys;
    }

    /**
     * The UNLOGGED or COUNTER word is read and then dropped. So nothing here does what Cassandra
     * does: reject a counter update in a logged batch, or a non-counter statement in a counter
     * batch. USING TIMESTAMP on the batch is not read, and gives a syntax error.
     */
    private Stmt batch() {
        if (!accept("unlogged")) {
            accept("counter");
        }
        expect("batch");
        List<Stmt> stmts = new ArrayList<>();
        while (!accept("apply")) {
            stmts.add(accept("insert") ? insert() : accept("update") ? update() : accept("delete") ? delete() : null);
            if (stmts.get(stmts.size() - 1) == null) {
                throw syntax();
            }
            accept(";");
        }
        expect("batch");
        return done(() -> stmts.forEach(Stmt::run));
    }

    /** A list of items between the brackets given, separated by commas. */
    private <T> List<T> list(String open, java.util.function.Supplier<T> item, String close) {
        List<T> items = new ArrayList<>();
        expect(open);
        do {
            items.add(item.get());
        } while (accept(","));
        expect(close);
        return items;
    }

    /** A statement with a Void result. */
    private static Stmt done(Runnable change) {
        return () -> {
            change.run();
            return Store.Result.VOID;
        };
    }

    /** A statement making a schema change. */
    private static Stmt change(String change, String target, String keyspace, String name, Runnable apply) {
        return () -> {
            apply.run();
            return Store.Result.schemaChange(change, target, keyspace, name);
        };
    }

    private boolean ifExists(boolean not) {
        if (accept("if")) {
            if (not) {
                expect("not");
            }
            expect("exists");
            return true;
        }
        return false;
    }

    /** [keyspace.]name (the keyspace of the session when not written) of an object that may be changed. */
    private String[] qualified() {
        String first = name();
        return accept(".") ? new String[] {keyspace(first), name()} : new String[] {keyspace(store.keyspace(session, null).name()), first};
    }

    /** The name of a keyspace that may be changed. */
    private String keyspace(String name) {
        CqlError.raise(name.equals("system") && store.sealed, CqlError.UNAUTHORIZED, "system keyspace is not user-modifiable.");
        return name;
    }

    private Stmt exists(boolean ifNot, String message, String keyspace, String table) {
        if (!ifNot) {
            throw new CqlError(CqlError.ALREADY_EXISTS, message, keyspace, table);
        }
        return () -> Store.Result.VOID;
    }

    private Stmt create() {
        if (accept("table") || accept("columnfamily")) {
            return createTable();
        } else if (accept("type")) {
            return createType();
        } else if (!accept("schema")) {
            expect("keyspace");
        }
        boolean ifNot = ifExists(true);
        String name = keyspace(name());
        expect("with");
        Map<String, Term> props = new LinkedHashMap<>();
        do {
            String property = name();
            expect("=");
            props.put(property, term());
        } while (accept("and"));
        Term replication = props.get("replication");
        Map<String, String> options = new LinkedHashMap<>();
        for (int i = 0; replication != null && replication.kind == Term.MAP && i < replication.items.size(); i++) {
            options.put(replication.items.get(i).text, replication.values.get(i).text);
        }
        String strategy = options.remove("class");
        // Only a missing class is rejected here. Cassandra also rejects a strategy class it cannot
        // find, and a SimpleStrategy with no replication_factor; this stub checks neither, and
        // copies all the other options through unchecked. Keyspace properties other than
        // replication and durable_writes are kept in props and then ignored, where Cassandra
        // rejects an unknown property.
        CqlError.raise(strategy == null, 0x2300, "Missing mandatory replication strategy class");
        StringBuilder json = new StringBuilder("{");
        options.forEach((k, v) -> json.append(json.length() > 1 ? "," : "").append('"').append(k).append("\":\"").append(v).append('"'));
        Term durable = props.get("durable_writes");
        Store.Keyspace ks = new Store.Keyspace(name, strategy.contains(".") ? strategy : "org.apache.cassandra.locator." + strategy,
                json.append('}').toString(), durable == null || !durable.text.equalsIgnoreCase("false"));
        if (store.keyspaces.containsKey(name)) {
            return exists(ifNot, "Cannot add existing keyspace \"" + name + "\"", name, "");
        }
        return change("CREATED", "KEYSPACE", name, null, () -> store.keyspaces.put(name, ks));
    }

    private Stmt createType() {
        boolean ifNot = ifExists(true);
        String[] name = qualified();
        List<String> fields = new ArrayList<>();
        List<CqlType> types = list("(", () -> {
            fields.add(name());
            return nested(type(name[0]));
        }, ")");
        Map<String, CqlType> udts = store.keyspace(name[0]).types();
        if (udts.containsKey(name[1])) {
            return exists(ifNot, "A user type of name " + name[0] + "." + name[1] + " already exists", name[0], name[1]);
        }
        return change("CREATED", "TYPE", name[0], name[1], () -> udts.put(name[1], CqlType.udt(name[0], name[1], fields, types)));
    }

    private CqlType type(String keyspace) {
        String name = name();
        int args = switch (name) {
            case "list", "set", "frozen" -> 1;
            case "map" -> 2;
            case "tuple" -> store.releaseNumber() < 20100 ? 0 : -1;
            default -> 0;
        };
        if (args != 0 && accept("<")) {
            List<CqlType> types = new ArrayList<>();
            do {
                types.add(type(keyspace));
            } while (args < 0 && accept(","));
            if (args == 2) {
                expect(",");
                types.add(type(keyspace));
            }
            expect(">");
            return name.equals("frozen") ? types.get(0).freeze() : args < 0 ? CqlType.tuple(nested(types))
                    : CqlType.collection(name, nested(types));
        }
        CqlType scalar = CqlType.scalar(name);
        if (scalar != null && scalar.since() <= store.releaseNumber()) {
            return scalar;
        }
        String ks = keyspace;
        if (accept(".")) {
            ks = name;
            name = name();
        }
        CqlType udt = store.keyspaces.containsKey(ks) ? store.keyspaces.get(ks).types().get(name) : null;
        CqlError.raise(udt == null, CqlError.INVALID, "Unknown type " + ks + "." + name);
        return udt;
    }

    private static List<CqlType> nested(List<CqlType> types) {
        types.forEach(Cql::nested);
        return types;
    }

    /** A type inside a collection, tuple or user type: a collection or user type there must be frozen. */
    private static CqlType nested(CqlType type) {
        CqlError.raise((type.isCollection() || type.kind.equals("udt")) && !type.frozen, CqlError.INVALID,
                "Non-frozen collections are not allowed inside collections: " + type.cql());
        return type;
    }

    /** A column of CREATE TABLE or ALTER TABLE ADD: name type [STATIC]. */
    private Store.Column definition(String keyspace) {
        Store.Column c = new Store.Column(name(), type(keyspace));
        CqlError.raise(c.type.kind.equals("udt") && !c.type.frozen, CqlError.INVALID,
                "Non-frozen User-Defined types are not supported, please use frozen<>");
        c.kind = accept("static") ? "static" : c.kind;
        return c;
    }

    private Stmt createTable() {
        boolean ifNot = ifExists(true);
        String[] name = qualified();
        Store.Keyspace ks = store.keyspace(name[0]);
        Store.Table table = new Store.Table(name[0], name[1]);
        List<Store.Column> defined = new ArrayList<>();
        List<String> partition = new ArrayList<>();
        List<String> clustering = new ArrayList<>();
        expect("(");
        do {
            boolean inline = !accept("primary");
            if (inline) {
                defined.add(definition(name[0]));
            }
            if (inline && !accept("primary")) {
                continue;
            } else if (!partition.isEmpty()) {
                throw CqlError.invalid("Multiple PRIMARY KEYs specifed (exactly one required)");
            }
            expect("key");
            if (inline) {
                partition.add(defined.get(defined.size() - 1).name);
                continue;
            }
            expect("(");
            boolean composite = accept("(");
            do {
                partition.add(name());
            } while (composite && accept(","));
            if (composite) {
                expect(")");
            }
            while (accept(",")) {
                clustering.add(name());
            }
            expect(")");
        } while (accept(","));
        expect(")");
        CqlError.raise(partition.isEmpty(), CqlError.INVALID, "No PRIMARY KEY specifed (exactly one required)");
        List<String> keys = new ArrayList<>(partition);
        keys.addAll(clustering);
        for (String key : keys) {
            Store.Column c = defined.stream().filter(d -> d.name.equals(key)).findFirst()
                    .orElseThrow(() -> CqlError.invalid("Unknown definition " + key + " referenced in PRIMARY KEY"));
            CqlError.raise(c.isStatic() || c.type.isCollection() && !c.type.frozen, CqlError.INVALID,
                    "Invalid " + (c.isStatic() ? "static column" : "collection type") + " for PRIMARY KEY component " + key);
            c.kind = partition.contains(key) ? "partition_key" : "clustering_key";
            (partition.contains(key) ? table.partition : table.clustering).add(c);
            table.columns.add(c);
        }
        for (Store.Column c : defined) {
            CqlError.raise(table.columns.stream().anyMatch(d -> d.name.equals(c.name) && d != c), CqlError.INVALID,
                    "Multiple definition of identifier " + c.name);
            CqlError.raise(c.isStatic() && clustering.isEmpty(), CqlError.INVALID, STATIC_ONLY);
            if (!table.columns.contains(c)) {
                table.columns.add(c);
            }
        }
        for (boolean more = accept("with"); more; more = accept("and")) {
            if (accept("clustering")) {
                expect("order");
                expect("by");
                list("(", () -> {
                    Store.Column c = table.column(name());
                    CqlError.raise(c == null || !c.kind.equals("clustering_key"), CqlError.INVALID,
                            "Only clustering key columns can be defined in CLUSTERING ORDER directive");
                    c.desc = accept("desc") || !accept("asc") && c.desc; // ASC is the default
                    return c;
                }, ")");
            } else if (accept("compact")) {
                expect("storage");
            } else {
                String property = name();
                expect("=");
                Term value = term();
                // Only comment is kept. Any other property name is accepted and its value dropped,
                // where Cassandra rejects an unknown table property with a syntax error.
                table.comment = property.equals("comment") ? value.text : table.comment;
            }
        }
        if (ks.tables().containsKey(name[1])) {
            return exists(ifNot, "Cannot add already existing table \"" + name[1] + "\" to keyspace \"" + name[0] + "\"", name[0], name[1]);
        }
        return change("CREATED", "TABLE", name[0], name[1], () -> ks.tables().put(name[1], table));
    }

    private Stmt alter() {
        Store.Table table = writable(table());
        expect("add");
        Store.Column c = definition(table.keyspace);
        CqlError.raise(table.column(c.name) != null, CqlError.INVALID,
                "Invalid column name " + c.name + " because it conflicts with an existing column");
        CqlError.raise(c.isStatic() && table.clustering.isEmpty(), CqlError.INVALID, STATIC_ONLY);
        return change("UPDATED", "TABLE", table.keyspace, table.name, () -> table.columns.add(c));
    }

    private Stmt drop() {
        boolean keyspace = accept("keyspace");
        if (!keyspace && !accept("columnfamily")) {
            expect("table");
        }
        boolean ifExists = ifExists(false);
        String[] name = keyspace ? new String[] {keyspace(name()), null} : qualified();
        Store.Keyspace ks = store.keyspaces.get(name[0]);
        if (ks == null || !keyspace && !ks.tables().containsKey(name[1])) {
            if (ifExists) {
                return () -> Store.Result.VOID;
            }
            throw CqlError.invalid(keyspace ? "Cannot drop non existing keyspace '" + name[0] + "'." : "unconfigured table " + name[1]);
        }
        return change("DROPPED", keyspace ? "KEYSPACE" : "TABLE", name[0], name[1],
                () -> (keyspace ? store.keyspaces : ks.tables()).remove(keyspace ? name[0] : name[1]));
    }
}
