/*
 * Holds a parsed WHERE condition as a tree: Term subclasses test one column, and Junction and Not
 * combine them. Before testing, each Column's index must be set, which SelectCursor does by
 * binding, and test then reads row[index] directly. Tests follow SQL three-valued logic, with null
 * meaning unknown. The static compare, instant and number methods order values of mixed types, and
 * SelectCursor uses them for sorting and aggregates as well.
 */
package com.ibm.fluidquery.jdbc.base.sql;

import com.ibm.fluidquery.jdbc.base.ResultCursor;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A condition of a WHERE clause: a column compared with literals, joined by AND, OR and NOT. Once its
 * columns are bound to positions in a row, it tests rows in SQL's three-valued logic (null: unknown).
 */
public abstract class SqlExpr {

    /** The value of the condition on a row: TRUE, FALSE or null (unknown). */
    public abstract Boolean test(Object[] row) throws SQLException;

    /** Adds the columns it reads to the list. */
    public abstract void collectColumns(List<Column> columns);

    /** The terms of a chain of ANDs, or the condition itself. */
    public static List<SqlExpr> conjuncts(SqlExpr expr) {
        // Nested ANDs are flattened, so AND(a, AND(b, c)) gives [a, b, c], and a null condition
        // gives an empty list. A driver part can use these terms to take over only some of the
        // filter.
        List<SqlExpr> terms = new ArrayList<>();
        if (expr instanceof And) {
            for (SqlExpr term : ((And) expr).terms) {
                terms.addAll(conjuncts(term));
            }
        } else if (expr != null) {
            terms.add(expr);
        }
        return terms;
    }

    /** A column reference, [qualifier.]name; index is its position in the rows, once bound. */
    public static final class Column {

        public final SqlName qualifier;

        public final SqlName name;

        /**
         * The index stays -1 until bound, and reading an unbound column fails on the array index.
         */
        public int index = -1;

        public Column(SqlName qualifier, SqlName name) {
            this.qualifier = qualifier;
            this.name = name;
        }

        Object value(Object[] row) {
            return row[index];
        }

        @Override
        public String toString() {
            // An unqualified reference prints only its name, a qualified one prints
            // qualifier.name.
            return qualifier == null ? name.text : qualifier + "." + name;
        }
    }

    /** A term on one column: comparison, LIKE, IN or IS NULL. */
    public abstract static class Term extends SqlExpr {

        public final Column column;

        Term(Column column) {
            this.column = column;
        }

        @Override
        public void collectColumns(List<Column> columns) {
            columns.add(column);
        }
    }

    /** column op literal, op one of = <> < <= > >= (!= is read as <>). */
    public static final class Compare extends Term {

        public final String op;

        public final Object value;

        public Compare(Column column, String op, Object value) {
            super(column);
            this.op = op;
            this.value = value;
        }

        @Override
        public Boolean test(Object[] row) throws SQLException {
            Object left = column.value(row);
            // A comparison with NULL on either side is unknown, so "x = NULL" never selects a row.
            if (left == null || value == null) {
                return null;
            }
            int c = compare(left, value);
            switch (op) {
            case "=":
                return c == 0;
            case "<>":
                return c != 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            default:
                // Any op not matched above is treated as >=, so the parser is expected to pass
                // only the six listed ops.
                return c >= 0;
            }
        }
    }

    /** column LIKE 'pattern', with % for any text and _ for one character. */
    public static final class Like extends Term {

        public final String pattern;

        private final Pattern regex;

        public Like(Column column, String pattern) {
            super(column);
            this.pattern = pattern;
            StringBuilder re = new StringBuilder();
            for (char c : pattern.toCharArray()) {
                // Every other character is quoted, so regex symbols in the pattern match
                // themselves. The pattern 'a.%' becomes the regex a, then a literal dot, then .*.
                // DOTALL lets % and _ match line breaks too.
                re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
            this.regex = Pattern.compile(re.toString(), Pattern.DOTALL);
        }

        @Override
        public Boolean test(Object[] row) {
            Object value = column.value(row);
            // The whole text must match, and a NULL value gives unknown.
            return value == null ? null : regex.matcher(value.toString()).matches();
        }
    }

    /** column IN (literal, ...). */
    public static final class In extends Term {

        public final List<Object> values;

        public In(Column column, List<Object> values) {
            super(column);
            this.values = values;
        }

        @Override
        public Boolean test(Object[] row) throws SQLException {
            Object value = column.value(row);
            if (value == null) {
                return null;
            }
            boolean unknown = false;
            for (Object candidate : values) {
                // A NULL in the list only makes the result unknown when no other entry matches. So
                // 3 IN (1, NULL) is unknown, while 1 IN (1, NULL) is true.
                if (candidate == null) {
                    unknown = true;
                } else if (compare(value, candidate) == 0) {
                    return true;
                }
            }
            return unknown ? null : false;
        }
    }

    /** column IS [NOT] NULL. */
    public static final class IsNull extends Term {

        public final boolean not;

        public IsNull(Column column, boolean not) {
            super(column);
            this.not = not;
        }

        @Override
        public Boolean test(Object[] row) {
            // IS NULL never yields unknown, so it is always true or false.
            return (column.value(row) == null) != not;
        }
    }

    /** Terms joined by AND or OR: the first term whose value decides the whole ends the test. */
    public abstract static class Junction extends SqlExpr {

        public final List<SqlExpr> terms;

        /**
         * decides is FALSE for AND and TRUE for OR. It is the value that settles the whole at
         * once.
         */
        private final Boolean decides;

        Junction(List<SqlExpr> terms, Boolean decides) {
            this.terms = terms;
            this.decides = decides;
        }

        @Override
        public Boolean test(Object[] row) throws SQLException {
            // The result starts as the opposite of decides and becomes unknown when any term is.
            // For AND, (TRUE, null) gives null, while (null, FALSE) gives FALSE, because the FALSE
            // term returns at once.
            Boolean result = !decides;
            for (SqlExpr term : terms) {
                Boolean value = term.test(row);
                if (decides.equals(value)) {
                    return decides;
                }
                if (value == null) {
                    result = null;
                }
            }
            return result;
        }

        @Override
        public void collectColumns(List<Column> columns) {
            for (SqlExpr term : terms) {
                term.collectColumns(columns);
            }
        }
    }

    public static final class And extends Junction {

        public And(List<SqlExpr> terms) {
            super(terms, false);
        }
    }

    public static final class Or extends Junction {

        public Or(List<SqlExpr> terms) {
            super(terms, true);
        }
    }

    public static final class Not extends SqlExpr {

        public final SqlExpr term;

        public Not(SqlExpr term) {
            this.term = term;
        }

        @Override
        public Boolean test(Object[] row) throws SQLException {
            Boolean value = term.test(row);
            // NOT of unknown stays unknown.
            return value == null ? null : !value;
        }

        @Override
        public void collectColumns(List<Column> columns) {
            term.collectColumns(columns);
        }
    }

    /**
     * Orders two non-null values: numbers by value, dates and times by instant, texts, booleans and
     * bytes as such; a text beside a number or a date is read as one (HH:mm:ss[.fraction] as a time).
     */
    public static int compare(Object a, Object b) throws SQLException {
        // The checks run in order. Two booleans compare as booleans and two byte arrays as
        // unsigned bytes. A date on either side compares by instant, then a number on either side
        // compares by value. Everything else compares by text, so 10 against "9" compares as
        // numbers (10 > 9), while "10" against "9" compares as text and is smaller.
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.compareUnsigned((byte[]) a, (byte[]) b);
        }
        if (a instanceof java.util.Date || b instanceof java.util.Date) {
            return Long.compare(instant(a), instant(b));
        }
        if (a instanceof Number || b instanceof Number) {
            return number(a).compareTo(number(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static long instant(Object value) throws SQLException {
        if (value instanceof java.util.Date) {
            return ((java.util.Date) value).getTime();
        }
        String text = value.toString().trim();
        try {
            // Text without a hyphen is taken as a time of day on 1970-01-01 in local time. Text
            // with a hyphen goes through parseTimestamp, as a date or a full timestamp.
            return (text.indexOf('-') < 0 ? Timestamp.valueOf("1970-01-01 " + text) : ResultCursor.parseTimestamp(text))
                    .getTime();
        } catch (IllegalArgumentException e) {
            throw new SQLException("Cannot compare '" + text + "' with a date", "22018");
        }
    }

    static BigDecimal number(Object value) throws SQLException {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Double || value instanceof Float) {
            // Doubles go through BigDecimal.valueOf, which uses their shortest decimal text, so
            // 0.1 becomes 0.1 and not the long binary expansion.
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        try {
            // Other values, such as integers, text and BigInteger, are parsed from their trimmed
            // text. A value that is no number throws an SQLException with state 22018.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Cannot compare '" + value + "' with a number", "22018");
        }
    }
}
