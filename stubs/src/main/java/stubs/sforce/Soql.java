// Stand-in for Salesforce's SOQL engine, for the forms the Salesforce driver writes: SELECT of fields and parent
// fields (Rel.Field, to any depth) or count() FROM one object, WHERE with = != <> < <= > >= LIKE IN NOT IN, null,
// NOT, AND, OR and parentheses over string, number, boolean, date and datetime literals and TODAY and NOW, and
// one ORDER BY (ASC/DESC; nulls first ascending, last descending), run on the records of the Store.
package stubs.sforce;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One parsed and evaluated query. Failures carry INVALID_TYPE, INVALID_FIELD or MALFORMED_QUERY. */
final class Soql
{
    private static final Pattern TOKEN = Pattern.compile("\\s*(?:(\\d{4}-\\d\\d-\\d\\d(?:T\\d\\d:\\d\\d:\\d\\d(?:\\.\\d+)?"
        + "(?:Z|[+-]\\d\\d:?\\d\\d)?)?)|(-?\\d+(?:\\.\\d+)?)|([A-Za-z_][A-Za-z0-9_.]*)|('(?:[^'\\\\]|\\\\.)*')"
        + "|(!=|<>|<=|>=|[=<>(),]))");

    /** A selected object: its fields and, at the place of their first field, its parent objects. */
    static final class Node
    {
        final Store.Type type;
        final Store.Field via;
        final List<Object> items = new ArrayList<>();

        Node(Store.Type type, Store.Field via)
        {
            this.type = type;
            this.via = via;
        }
    }

    /** A field reached from the queried object through zero or more references. */
    private record Path(List<Store.Field> refs, Store.Field field)
    {
    }

    private final Store store;
    private final String text;
    private int pos;
    private String token;
    private int kind;

    final Store.Type type;
    final Node select;
    final boolean count;
    final List<Store.Rec> rows = new ArrayList<>();

    /** Parses the query and runs it; deleted records are seen only with all set (queryAll). */
    Soql(Store store, String text, boolean all) throws Store.Failure
    {
        this.store = store;
        this.text = text;
        next();
        expectWord("SELECT");
        ArrayList<String> paths = new ArrayList<>();
        boolean counting = false;
        if (token.equalsIgnoreCase("count") && text.substring(pos).trim().startsWith("("))
        {
            next();
            expect("(");
            // Only the bare count() form is read here; count(fieldName), which SOQL also accepts,
            // fails at this closing parenthesis.
            expect(")");
            counting = true;
        }
        else
            do
            {
                if (token.equals("("))
                    throw malformed("child relationship queries are not supported here");
                paths.add(name());
            }
            while (accept(","));
        count = counting;
        expectWord("FROM");
        String objectName = name();
        type = store.type(objectName);
        if (type == null)
            throw new Store.Failure("INVALID_TYPE", "sObject type '" + objectName + "' is not supported.", null);
        select = new Node(type, null);
        for (String path : paths)
            addSelect(select, path.split("\\."), skipObjectName(path.split("\\.")));
        Predicate<Store.Rec> where = rec -> true;
        if (acceptWord("WHERE"))
            where = or();
        Comparator<Store.Rec> order = null;
        if (acceptWord("ORDER"))
        {
            expectWord("BY");
            Path path = path(name());
            boolean descending = acceptWord("DESC");
            if (!descending)
                acceptWord("ASC");
            Comparator<Comparable<Object>> values = descending ? Comparator.<Comparable<Object>>reverseOrder()
                : Comparator.<Comparable<Object>>naturalOrder();
            order = Comparator.comparing(rec -> comparable(path.field(), get(path, rec)),
                descending ? Comparator.nullsLast(values) : Comparator.nullsFirst(values));
        }
        // Anything left after WHERE and a single ORDER BY field fails here as MALFORMED_QUERY,
        // though real SOQL accepts it. That covers an alias after the object name, NULLS FIRST or
        // NULLS LAST, a second sort field, LIMIT, OFFSET and GROUP BY.
        if (kind != 0)
            throw malformed("unexpected token: " + found());
        for (Store.Rec rec : store.records.values())
            if (rec.type == type && (all || !rec.deleted) && where.test(rec))
                rows.add(rec);
        if (order != null)
            rows.sort(order);
    }

    // ---- tokens ----

    private void next() throws Store.Failure
    {
        Matcher m = TOKEN.matcher(text);
        if (!m.find(pos) || m.start() != pos)
        {
            if (text.substring(pos).isBlank())
            {
                kind = 0;
                token = "";
                return;
            }
            throw malformed("unexpected text: '" + text.substring(pos).trim() + "'");
        }
        pos = m.end();
        for (kind = 1; m.group(kind) == null; kind++)
            ;
        token = m.group(kind);
    }

    private String found()
    {
        return kind == 0 ? "the end of the query" : "'" + token + "'";
    }

    private Store.Failure malformed(String message)
    {
        return new Store.Failure("MALFORMED_QUERY", message, null);
    }

    private boolean accept(String punctuation) throws Store.Failure
    {
        if (kind == 5 && token.equals(punctuation))
        {
            next();
            return true;
        }
        return false;
    }

    private void expect(String punctuation) throws Store.Failure
    {
        if (!accept(punctuation))
            throw malformed("expecting '" + punctuation + "', found " + found());
    }

    private boolean acceptWord(String word) throws Store.Failure
    {
        if (kind == 3 && token.equalsIgnoreCase(word))
        {
            next();
            return true;
        }
        return false;
    }

    private boolean expectWord(String word) throws Store.Failure
    {
        if (!acceptWord(word))
            throw malformed("expecting '" + word + "', found " + found());
        return false;
    }

    private String name() throws Store.Failure
    {
        if (kind != 3)
            throw malformed("unexpected token: " + found());
        String name = token;
        next();
        return name;
    }

    // ---- paths ----

    /** 1 when a path starts with the queried object's name (Account.Name FROM Account), else 0. */
    private int skipObjectName(String[] segments)
    {
        return segments.length > 1 && segments[0].equalsIgnoreCase(type.name) && type.relationship(segments[0]) == null
            ? 1 : 0;
    }

    private void addSelect(Node node, String[] segments, int index) throws Store.Failure
    {
        if (index == segments.length - 1)
        {
            Store.Field field = node.type.field(segments[index]);
            if (field == null)
                throw new Store.Failure("INVALID_FIELD", "No such column '" + segments[index] + "' on entity '"
                    + node.type.name + "'.", segments[index]);
            node.items.add(field);
            return;
        }
        Store.Field ref = relationship(node.type, segments[index]);
        for (Object item : node.items)
            if (item instanceof Node child && child.via == ref)
            {
                addSelect(child, segments, index + 1);
                return;
            }
        Node child = new Node(store.type(ref.referenceTo), ref);
        node.items.add(child);
        addSelect(child, segments, index + 1);
    }

    private Store.Field relationship(Store.Type from, String name) throws Store.Failure
    {
        Store.Field ref = from.relationship(name);
        if (ref == null || store.type(ref.referenceTo) == null)
            throw new Store.Failure("INVALID_FIELD", "Didn't understand relationship '" + name + "' in field path of "
                + from.name + ".", name);
        return ref;
    }

    private Path path(String name) throws Store.Failure
    {
        String[] segments = name.split("\\.");
        Store.Type at = type;
        ArrayList<Store.Field> refs = new ArrayList<>();
        for (int i = skipObjectName(segments); i < segments.length - 1; i++)
        {
            Store.Field ref = relationship(at, segments[i]);
            refs.add(ref);
            at = store.type(ref.referenceTo);
        }
        Store.Field field = at.field(segments[segments.length - 1]);
        if (field == null)
            throw new Store.Failure("INVALID_FIELD", "No such column '" + segments[segments.length - 1] + "' on entity '"
                + at.name + "'.", segments[segments.length - 1]);
        return new Path(refs, field);
    }

    private Object get(Path path, Store.Rec rec)
    {
        Store.Rec at = rec;
        for (Store.Field ref : path.refs())
        {
            at = store.live((String) at.get(ref.name));
            if (at == null)
                return null;
        }
        return at.get(path.field().name);
    }

    @SuppressWarnings("unchecked")
    private static Comparable<Object> comparable(Store.Field field, Object value)
    {
        if (value == null)
            return null;
        if (field.isText() || value instanceof String)
            return (Comparable<Object>) (Object) value.toString().toLowerCase(Locale.ROOT);
        return (Comparable<Object>) value;
    }

    // ---- conditions ----

    private Predicate<Store.Rec> or() throws Store.Failure
    {
        Predicate<Store.Rec> left = and();
        while (acceptWord("OR"))
            left = left.or(and());
        return left;
    }

    private Predicate<Store.Rec> and() throws Store.Failure
    {
        Predicate<Store.Rec> left = not();
        while (acceptWord("AND"))
            left = left.and(not());
        return left;
    }

    private Predicate<Store.Rec> not() throws Store.Failure
    {
        if (acceptWord("NOT"))
            return not().negate();
        if (accept("("))
        {
            Predicate<Store.Rec> inner = or();
            expect(")");
            return inner;
        }
        return comparison();
    }

    private Predicate<Store.Rec> comparison() throws Store.Failure
    {
        Path path = path(name());
        Store.Field field = path.field();
        boolean negated = acceptWord("NOT");
        if (acceptWord("IN") || (negated && expectWord("IN")))
        {
            expect("(");
            ArrayList<Comparable<Object>[]> values = new ArrayList<>();
            // SOQL allows a semi-join subquery here, as in IN (SELECT ...). This stub does not
            // read one: its first word is taken as a plain value, and the query then fails.
            do
                values.add(literal(field));
            while (accept(","));
            expect(")");
            Predicate<Store.Rec> in = rec -> {
                Comparable<Object> value = comparable(field, get(path, rec));
                for (Comparable<Object>[] bound : values)
                    if (compare("=", value, bound))
                        return true;
                return false;
            };
            return negated ? in.negate() : in;
        }
        if (acceptWord("LIKE"))
        {
            if (kind != 4)
                throw malformed("LIKE takes a string, found " + found());
            StringBuilder regex = new StringBuilder();
            String pattern = unquote(token);
            for (int i = 0; i < pattern.length(); i++)
            {
                char c = pattern.charAt(i);
                // Backslash escapes are resolved by unquote first, so \% and \_ still act as
                // wildcards here. SOQL matches them as a literal percent sign and a literal
                // underscore.
                regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
            next();
            Pattern like = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            return rec -> {
                Object value = get(path, rec);
                return value != null && like.matcher(Store.text(field, value)).matches();
            };
        }
        // Operators outside this stub's set, such as INCLUDES and EXCLUDES for multi-select
        // picklists, end here as MALFORMED_QUERY, though SOQL accepts them.
        if (kind != 5 || token.equals("(") || token.equals(")") || token.equals(","))
            throw malformed("unexpected token: " + found());
        String operator = token.equals("<>") ? "!=" : token;
        next();
        Comparable<Object>[] bound = literal(field);
        return rec -> compare(operator, comparable(field, get(path, rec)), bound);
    }

    /** A value against a literal: a point (bound[1] null), a range [bound[0], bound[1]) or null (bound[0] null). */
    private static boolean compare(String operator, Comparable<Object> value, Comparable<Object>[] bound)
    {
        if (bound[0] == null || value == null)
        {
            boolean same = bound[0] == null && value == null;
            return operator.equals("=") ? same : operator.equals("!=") && !same;
        }
        if (bound[1] == null)
        {
            int c = value.compareTo(bound[0]);
            return switch (operator)
            {
                case "=" -> c == 0;
                case "!=" -> c != 0;
                case "<" -> c < 0;
                case "<=" -> c <= 0;
                case ">" -> c > 0;
                default -> c >= 0;
            };
        }
        boolean from = value.compareTo(bound[0]) >= 0;
        boolean to = value.compareTo(bound[1]) < 0;
        return switch (operator)
        {
            case "=" -> from && to;
            case "!=" -> !(from && to);
            case "<" -> !from;
            case "<=" -> to;
            case ">" -> !to;
            default -> from;
        };
    }

    private static String unquote(String quoted)
    {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i < quoted.length() - 1; i++)
        {
            char c = quoted.charAt(i);
            if (c == '\\')
            {
                c = quoted.charAt(++i);
                c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
            }
            text.append(c);
        }
        return text.toString();
    }

    /** Reads a literal and converts it to the field's values. */
    @SuppressWarnings("unchecked")
    private Comparable<Object>[] literal(Store.Field field) throws Store.Failure
    {
        Comparable<Object>[] bound = new Comparable[2];
        String word = kind == 3 ? token.toUpperCase(Locale.ROOT) : "";
        if (kind == 0 || kind == 5)
            throw malformed("expecting a value, found " + found());
        String value = kind == 4 ? unquote(token) : token;
        next();
        if (word.equals("NULL"))
            return bound;
        if (word.equals("TODAY") && (field.type.equals("date") || field.type.equals("datetime")))
        {
            // TODAY is taken in UTC here, while Salesforce reckons date literals in the running
            // user's time zone.
            LocalDate day = LocalDate.now(ZoneOffset.UTC);
            if (field.type.equals("date"))
                bound[0] = (Comparable<Object>) (Object) day;
            else
            {
                bound[0] = (Comparable<Object>) (Object) day.atStartOfDay(ZoneOffset.UTC).toInstant();
                bound[1] = (Comparable<Object>) (Object) day.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant();
            }
            return bound;
        }
        if (word.equals("NOW") && (field.type.equals("date") || field.type.equals("datetime")))
        {
            Instant now = Instant.now();
            bound[0] = (Comparable<Object>) (Object) (field.type.equals("date") ? LocalDate.now(ZoneOffset.UTC) : now);
            return bound;
        }
        try
        {
            bound[0] = comparable(field, store.parse(field, value, false));
        }
        catch (Store.Failure e)
        {
            throw new Store.Failure("INVALID_FIELD", "value of filter criterion for field '" + field.name
                + "' must be of type " + field.type + ": " + value, field.name);
        }
        return bound;
    }
}
