/*
 * Turns one SQL string into a SqlStatement tree in two passes: the constructor cuts the whole text
 * into {type, start, end} tokens that always end with an END token, then recursive-descent methods
 * walk them through the shared cursor at. Each parse method starts on the current token and leaves
 * at just past what it consumed. Conditions nest as OR over AND over NOT over single comparisons.
 * Values are read only as literals, becoming Long, BigDecimal, Double, String, Boolean, byte[],
 * Date, Time, Timestamp or null. parse is the only entry, and one parser instance serves one
 * string.
 */
package com.ibm.fluidquery.jdbc.base.sql;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reads the SQL the cloud parts take into a SqlStatement: SELECT, INSERT, UPSERT, UPDATE, DELETE, CALL and
 * CREATE, ALTER and DROP TABLE. Values are literals as BasePreparedStatement writes them. Text it cannot
 * read is a syntax error (42000); a construct it reads but no part runs is not supported (0A000).
 */
public final class SqlParser {

    /**
     * Token types, kept as the first element of each token: WORD is an unquoted identifier or
     * keyword, QUOTED a double-quoted name, STRING single-quoted text, BINARY an X'..' literal,
     * and END the marker after the last token.
     */
    private static final int WORD = 0;

    private static final int QUOTED = 1;

    private static final int STRING = 2;

    private static final int NUMBER = 3;

    private static final int BINARY = 4;

    private static final int SYMBOL = 5;

    private static final int END = 6;

    /**
     * The only function names item accepts before '('; any other word followed by '(' is reported
     * as not supported.
     */
    private static final Set<String> AGGREGATES = Set.of("COUNT", "SUM", "MIN", "MAX", "AVG");

    /** Words that end a table or column where an alias could follow. */
    private static final Set<String> RESERVED = Set.of("FROM", "WHERE", "JOIN", "INNER", "LEFT", "RIGHT", "FULL",
            "OUTER", "CROSS", "ON", "GROUP", "ORDER", "BY", "HAVING", "LIMIT", "OFFSET", "UNION", "SET", "VALUES",
            "AND", "OR", "NOT", "AS", "ASC", "DESC", "CASCADE");

    private final String sql;

    /**
     * Every token in text order, the last always END at the text's length, so the lookahead
     * tokens.get(at + 1) taken on a WORD never runs past the list.
     */
    private final List<int[]> tokens = new ArrayList<>();

    /**
     * Index into tokens of the current token; parse methods only move it forward.
     */
    private int at;

    private SqlParser(String sql) throws SQLException {
        this.sql = sql;
        // Tokenizing must finish before any parse method runs, since they all read tokens through
        // at.
        tokenize();
    }

    /** Reads one statement; a trailing ; is allowed. */
    public static SqlStatement parse(String sql) throws SQLException {
        SqlParser parser = new SqlParser(sql);
        SqlStatement statement = parser.statement();
        // One trailing ';' is consumed. Anything left after it, a second ';' included, fails with
        // a syntax error naming that token: "DELETE FROM t;" passes, "DELETE FROM t x" fails at
        // 'x'.
        parser.accept(";");
        if (parser.type() != END) {
            throw parser.syntax();
        }
        // The whole input, comments included, is stored only after the statement has parsed.
        statement.sql = sql;
        return statement;
    }

    public static SQLException syntaxError(String message) {
        return new SQLSyntaxErrorException(message, "42000");
    }

    public static SQLException notSupported(String message) {
        return new SQLFeatureNotSupportedException(message, "0A000");
    }

    /**
     * The parser itself never throws these; they build the 42S02 and 42S22 errors for a table or
     * column name that does not resolve.
     */
    public static SQLException noTable(Object name) {
        return new SQLSyntaxErrorException("Table not found: " + name, "42S02");
    }

    public static SQLException noColumn(Object name) {
        return new SQLSyntaxErrorException("Column not found: " + name, "42S22");
    }

    // Tokens: {type, start, end} of the text.

    private void tokenize() throws SQLException {
        int i = 0;
        int n = sql.length();
        // Each pass skips whitespace and -- comments, then reads one token chosen by its first
        // character; the loop ends only by adding END.
        while (true) {
            while (i < n && Character.isWhitespace(sql.charAt(i))) {
                i++;
            }
            // A -- comment runs to the newline, which the next pass skips as whitespace; on the
            // last line it runs to the text's end.
            if (i + 1 < n && sql.startsWith("--", i)) {
                while (i < n && sql.charAt(i) != '\n') {
                    i++;
                }
                continue;
            }
            if (i >= n) {
                tokens.add(new int[] { END, n, n });
                return;
            }
            int start = i;
            char c = sql.charAt(i);
            // An X or x right before a quote starts a binary literal. This is checked before the
            // word branch, so X'0A' is not read as the word X followed by a string.
            if ((c == 'X' || c == 'x') && i + 1 < n && sql.charAt(i + 1) == '\'') {
                i = quoted(i + 1, '\'');
                tokens.add(new int[] { BINARY, start, i });
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                // After the first character, digits and _ $ # also continue a word, so a1, $x and
                // t#2 are each one word.
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_$#".indexOf(sql.charAt(i)) >= 0)) {
                    i++;
                }
                tokens.add(new int[] { WORD, start, i });
            } else if (c == '"' || c == '\'') {
                i = quoted(i, c);
                tokens.add(new int[] { c == '"' ? QUOTED : STRING, start, i });
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1))) {
                // Digits and dots are taken together without counting the dots; 1.2.3 becomes one
                // token and is rejected when literal hands it to BigDecimal.
                while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
                    i++;
                }
                // An E or e straight after the digits takes an optional sign and the exponent
                // digits, so 1.5e-3 is one NUMBER token.
                if (i < n && (sql.charAt(i) == 'E' || sql.charAt(i) == 'e')) {
                    i++;
                    if (i < n && (sql.charAt(i) == '+' || sql.charAt(i) == '-')) {
                        i++;
                    }
                    while (i < n && Character.isDigit(sql.charAt(i))) {
                        i++;
                    }
                }
                tokens.add(new int[] { NUMBER, start, i });
            } else {
                // Only <>, <=, >= and != are two-character symbols; everything else, - and (
                // included, is one character, so -5 is the symbol - followed by the number 5.
                i += i + 1 < n && (sql.startsWith("<>", i) || sql.startsWith("<=", i) || sql.startsWith(">=", i)
                        || sql.startsWith("!=", i)) ? 2 : 1;
                tokens.add(new int[] { SYMBOL, start, i });
            }
        }
    }

    /** The end of the quoted text that starts at i; a doubled quote stands for one. */
    private int quoted(int i, char quote) throws SQLException {
        // i enters on the opening quote and the loop starts one past it. A doubled quote skips
        // both characters, so for 'it''s' the result is the index just past the final quote. Text
        // with no closing quote is a 42000 error.
        for (i++; i < sql.length(); i++) {
            if (sql.charAt(i) == quote) {
                if (i + 1 < sql.length() && sql.charAt(i + 1) == quote) {
                    i++;
                } else {
                    return i + 1;
                }
            }
        }
        throw syntaxError("Unterminated quoted text in: " + sql);
    }

    private int type() {
        return tokens.get(at)[0];
    }

    private String text() {
        int[] token = tokens.get(at);
        return sql.substring(token[1], token[2]);
    }

    /** The text between the quotes of the current token. */
    private String unquoted() {
        String text = text();
        // A BINARY body starts after X and the quote, at 2. The quote character is taken from the
        // token's last character, and each doubled quote becomes one: 'it''s' gives it's.
        int from = type() == BINARY ? 2 : 1;
        char quote = text.charAt(text.length() - 1);
        return text.substring(from, text.length() - 1).replace("" + quote + quote, "" + quote);
    }

    private boolean is(String word) {
        // Only WORD and SYMBOL tokens compare, ignoring case, so a quoted "select" or a string
        // 'AND' never matches a keyword.
        return (type() == WORD || type() == SYMBOL) && text().equalsIgnoreCase(word);
    }

    private boolean accept(String word) {
        if (is(word)) {
            at++;
            return true;
        }
        return false;
    }

    private void expect(String word) throws SQLException {
        if (!accept(word)) {
            throw syntax();
        }
    }

    private SQLException syntax() {
        // The message names the current token, or the end of the statement when the input ran out.
        return syntaxError(type() == END ? "Unexpected end of statement: " + sql
                : "Syntax error at '" + text() + "' in: " + sql);
    }

    private SqlStatement statement() throws SQLException {
        // {CALL ...} is the JDBC escape form of a call; the braces must enclose exactly one CALL.
        if (accept("{")) {
            expect("CALL");
            SqlStatement call = call();
            expect("}");
            return call;
        }
        if (accept("SELECT")) {
            return select();
        }
        if (accept("INSERT")) {
            return insert();
        }
        if (accept("UPSERT")) {
            // UPSERT shares INSERT's grammar, INTO included, and differs only by the flag.
            SqlStatement.Insert upsert = (SqlStatement.Insert) insert();
            upsert.upsert = true;
            return upsert;
        }
        if (accept("UPDATE")) {
            return update();
        }
        if (accept("DELETE")) {
            SqlStatement.Delete delete = new SqlStatement.Delete();
            expect("FROM");
            delete.table = table();
            delete.where = accept("WHERE") ? condition() : null;
            return delete;
        }
        if (accept("CALL")) {
            return call();
        }
        // is rather than accept, because ddl reads the verb from the current token itself.
        if (is("CREATE") || is("ALTER") || is("DROP")) {
            return ddl();
        }
        // These recognised statements are reported as not supported (0A000) rather than as a
        // syntax error.
        if (is("MERGE") || is("TRUNCATE") || is("GRANT") || is("REVOKE") || is("WITH") || is("EXEC")) {
            throw notSupported("Statement not supported: " + sql);
        }
        throw syntax();
    }

    private SqlName name() throws SQLException {
        // A quoted name loses its quotes and later matches exactly; a plain word keeps its case
        // and matches ignoring case. Keywords are not excluded here, so an unquoted word is
        // accepted wherever a name is expected.
        if (type() == QUOTED) {
            SqlName name = new SqlName(unquoted(), true);
            at++;
            return name;
        }
        if (type() != WORD) {
            throw syntax();
        }
        SqlName name = new SqlName(text(), false);
        at++;
        return name;
    }

    /** An alias after AS, or a plain name that is not a keyword. */
    private SqlName alias() throws SQLException {
        // AS forces a name. Without AS, a quoted name or a word outside RESERVED is taken as the
        // alias: in FROM t x WHERE, x is the alias and WHERE ends it. The result is null when
        // there is no alias.
        if (accept("AS") || type() == QUOTED || type() == WORD && !RESERVED.contains(text().toUpperCase())) {
            return name();
        }
        return null;
    }

    private SqlStatement.Table table() throws SQLException {
        SqlName first = name();
        // One dot splits qualifier from name: s.t gives schema s and name t, while a bare t gives
        // a null schema.
        return accept(".") ? new SqlStatement.Table(first, name()) : new SqlStatement.Table(null, first);
    }

    private SqlExpr.Column column() throws SQLException {
        SqlName first = name();
        return accept(".") ? new SqlExpr.Column(first, name()) : new SqlExpr.Column(null, first);
    }

    private SqlStatement select() throws SQLException {
        SqlStatement.Select select = new SqlStatement.Select();
        // Checked before the list, so DISTINCT and TOP are not read as column names.
        if (is("DISTINCT") || is("TOP")) {
            throw notSupported(text().toUpperCase() + " is not supported: " + sql);
        }
        // SELECT * leaves items empty; a * mixed with columns is not accepted.
        if (!accept("*")) {
            do {
                select.items.add(item());
            } while (accept(","));
        }
        expect("FROM");
        // A '(' after FROM opens a derived table, which is reported as not supported.
        if (is("(")) {
            throw notSupported("Subqueries are not supported: " + sql);
        }
        select.table = table();
        select.table.alias = alias();
        // At most one join is read, INNER JOIN or bare JOIN. Its ON must be a single equality of
        // two columns, and left is the column before the =.
        if (accept("INNER") || is("JOIN")) {
            expect("JOIN");
            SqlStatement.Table joined = table();
            joined.alias = alias();
            expect("ON");
            SqlExpr.Column left = column();
            expect("=");
            select.join = new SqlStatement.Join(joined, left, column());
        }
        // Any other join keyword, a comma-separated table list or a second JOIN left at this point
        // is reported as not supported rather than as a syntax error.
        if (is("LEFT") || is("RIGHT") || is("FULL") || is("CROSS") || is(",") || is("JOIN")) {
            throw notSupported("This join is not supported: " + sql);
        }
        if (accept("WHERE")) {
            select.where = condition();
        }
        if (accept("GROUP")) {
            expect("BY");
            do {
                select.groupBy.add(column());
            } while (accept(","));
        }
        if (is("HAVING") || is("UNION")) {
            throw notSupported(text().toUpperCase() + " is not supported: " + sql);
        }
        // ORDER BY takes columns only, each with an optional DESC or ASC; ASC is the default.
        if (accept("ORDER")) {
            expect("BY");
            do {
                SqlExpr.Column column = column();
                boolean descending = accept("DESC");
                if (!descending) {
                    accept("ASC");
                }
                select.orderBy.add(new SqlStatement.Order(column, descending));
            } while (accept(","));
        }
        // The clauses must come in this fixed order. LIMIT 10 OFFSET 5 sets both, while OFFSET 5
        // LIMIT 10 leaves LIMIT unread, and parse rejects it.
        if (accept("LIMIT")) {
            select.limit = count();
        }
        if (accept("OFFSET")) {
            select.offset = count();
        }
        return select;
    }

    private SqlStatement.Item item() throws SQLException {
        SqlStatement.Item item;
        // A word followed directly by '(' is a function call; tokens.get(at + 1) exists because a
        // WORD is never the last token.
        if (type() == WORD && tokens.get(at + 1)[0] == SYMBOL && "(".equals(sql.substring(tokens.get(at + 1)[1],
                tokens.get(at + 1)[2]))) {
            String function = text().toUpperCase();
            if (!AGGREGATES.contains(function)) {
                throw notSupported("Function not supported: " + function);
            }
            // Steps over the function name and the '('.
            at += 2;
            if (is("DISTINCT")) {
                throw notSupported("DISTINCT is not supported: " + sql);
            }
            // Only COUNT may take *; COUNT(*) gets a null column.
            if ("COUNT".equals(function) && accept("*")) {
                item = new SqlStatement.Item(null, function);
            } else {
                item = new SqlStatement.Item(column(), function);
            }
            expect(")");
        } else {
            item = new SqlStatement.Item(column(), null);
        }
        // The alias is read after the whole item, so both COUNT(*) AS n and a b carry an alias.
        item.alias = alias();
        return item;
    }

    private long count() throws SQLException {
        // Must be an unsigned whole number: a dot is rejected here, and a minus sign fails the
        // type check because - is a SYMBOL token.
        if (type() != NUMBER || text().contains(".")) {
            throw syntax();
        }
        long value = Long.parseLong(text());
        at++;
        return value;
    }

    private SqlExpr condition() throws SQLException {
        List<SqlExpr> terms = new ArrayList<>();
        do {
            terms.add(conjunction());
        } while (accept("OR"));
        // A single term is returned unwrapped, so a condition with no OR never becomes an Or;
        // conjunction does the same for And.
        return terms.size() == 1 ? terms.get(0) : new SqlExpr.Or(terms);
    }

    private SqlExpr conjunction() throws SQLException {
        List<SqlExpr> terms = new ArrayList<>();
        do {
            terms.add(negation());
        } while (accept("AND"));
        return terms.size() == 1 ? terms.get(0) : new SqlExpr.And(terms);
    }

    private SqlExpr negation() throws SQLException {
        if (accept("NOT")) {
            // NOT applies only to the next negation, so NOT a = 1 AND b = 2 reads as And(Not(a =
            // 1), b = 2).
            return new SqlExpr.Not(negation());
        }
        // Parentheses regroup a whole condition; a SELECT right after the '(' is a subquery.
        if (accept("(")) {
            if (is("SELECT")) {
                throw notSupported("Subqueries are not supported: " + sql);
            }
            SqlExpr inner = condition();
            expect(")");
            return inner;
        }
        // A term that does not start with a name starts with a literal, and it is turned around
        // with flip: 5 < a becomes Compare(a, ">", 5).
        if (type() != WORD && type() != QUOTED || isLiteralWord()) {
            Object value = literal();
            String op = operator();
            return new SqlExpr.Compare(column(), flip(op), value);
        }
        SqlExpr.Column column = column();
        // IS [NOT] NULL is its own term; the flag is true for IS NOT NULL.
        if (accept("IS")) {
            boolean not = accept("NOT");
            expect("NULL");
            return new SqlExpr.IsNull(column, not);
        }
        // A NOT after the column applies only to LIKE or IN; a NOT followed by anything else is a
        // syntax error.
        boolean not = accept("NOT");
        SqlExpr term;
        if (accept("LIKE")) {
            // The LIKE pattern must be a string literal. It is kept with doubled quotes undone and
            // its wildcards untouched.
            if (type() != STRING) {
                throw syntax();
            }
            term = new SqlExpr.Like(column, unquoted());
            at++;
        } else if (accept("IN")) {
            expect("(");
            if (is("SELECT")) {
                throw notSupported("Subqueries are not supported: " + sql);
            }
            List<Object> values = new ArrayList<>();
            do {
                values.add(literal());
            } while (accept(","));
            expect(")");
            term = new SqlExpr.In(column, values);
        } else if (not) {
            throw syntax();
        } else {
            String op = operator();
            // A word that is not a literal, or a quoted name, after the operator would be a second
            // column; comparing column with column is reported as not supported.
            if (type() == WORD && !isLiteralWord() || type() == QUOTED) {
                throw notSupported("Only a column compared with a value is supported: " + sql);
            }
            term = new SqlExpr.Compare(column, op, literal());
        }
        // Not wraps the whole LIKE or IN term: a NOT IN (1, 2) gives Not(In(a, [1, 2])).
        return not ? new SqlExpr.Not(term) : term;
    }

    private boolean isLiteralWord() {
        String word = text().toUpperCase();
        // TRUE, FALSE and NULL always count as literals. DATE, TIME and TIMESTAMP count only when
        // a string follows, so a column named date is still read as a column.
        return type() == WORD && (word.equals("TRUE") || word.equals("FALSE") || word.equals("NULL")
                || (word.equals("DATE") || word.equals("TIME") || word.equals("TIMESTAMP"))
                && tokens.get(at + 1)[0] == STRING);
    }

    private String operator() throws SQLException {
        String op = text();
        // != is accepted and returned as <>, so later code sees a single inequality operator.
        if (type() != SYMBOL || !Set.of("=", "<>", "!=", "<", "<=", ">", ">=").contains(op)) {
            throw syntax();
        }
        at++;
        return "!=".equals(op) ? "<>" : op;
    }

    /** The operator that keeps value op column true as column op value. */
    private static String flip(String op) {
        // = and <> read the same either way round and pass through unchanged; 5 <= a becomes a >=
        // 5.
        switch (op) {
        case "<":
            return ">";
        case "<=":
            return ">=";
        case ">":
            return "<";
        case ">=":
            return "<=";
        default:
            return op;
        }
    }

    /** A literal: 'text', a number, TRUE, FALSE, NULL, DATE|TIME|TIMESTAMP 'text' or X'hex'. */
    private Object literal() throws SQLException {
        // The minus is its own symbol token and is accepted here, but the check after the switch
        // allows it only before a number.
        boolean negative = accept("-");
        Object value;
        switch (type()) {
        case STRING:
            value = unquoted();
            break;
        case NUMBER:
            String number = (negative ? "-" : "") + text();
            try {
                BigDecimal decimal = new BigDecimal(number);
                // A whole number within the long range becomes Long; the bitLength test admits
                // exactly that range, Long.MIN_VALUE included. Any number with an exponent becomes
                // Double (1e3 gives 1000.0). The rest stay BigDecimal, such as 1.50 or
                // 99999999999999999999.
                boolean fitsLong = number.matches("-?\\d+") && decimal.toBigInteger().bitLength() < 64;
                value = fitsLong ? (Object) decimal.longValue()
                        : number.contains("e") || number.contains("E") ? (Object) Double.valueOf(number)
                        : decimal;
            } catch (NumberFormatException e) {
                // A malformed number such as 1.2.3 or 1e becomes a 42000 syntax error.
                throw syntax();
            }
            break;
        case BINARY:
            String hex = unquoted();
            // Two hex digits make one byte, so the count must be even; X'0a1' is rejected.
            if (hex.length() % 2 != 0) {
                throw syntax();
            }
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                // Character.digit accepts either case and returns -1 for a non-hex character,
                // which fails the literal.
                int high = Character.digit(hex.charAt(2 * i), 16);
                int low = Character.digit(hex.charAt(2 * i + 1), 16);
                if (high < 0 || low < 0) {
                    throw syntax();
                }
                // The high nibble comes first: X'0AFF' gives the bytes 0x0A and 0xFF, the latter
                // stored as -1 in a signed byte.
                bytes[i] = (byte) (high << 4 | low);
            }
            value = bytes;
            break;
        case WORD:
            String word = text().toUpperCase();
            if (word.equals("TRUE") || word.equals("FALSE")) {
                value = Boolean.valueOf(word);
            } else if (word.equals("NULL")) {
                value = null;
            } else if (isLiteralWord()) {
                // Steps onto the string token; the shared at++ below then steps past it.
                at++;
                // Surrounding spaces are trimmed before the JDBC valueOf parsing, which takes
                // yyyy-[m]m-[d]d, hh:mm:ss or yyyy-[m]m-[d]d hh:mm:ss[.f...].
                String text = unquoted().trim();
                try {
                    value = word.equals("DATE") ? Date.valueOf(text)
                            : word.equals("TIME") ? Time.valueOf(text) : Timestamp.valueOf(text);
                } catch (IllegalArgumentException e) {
                    throw syntaxError("Invalid " + word + " literal '" + text + "' in: " + sql);
                }
            } else {
                throw syntax();
            }
            break;
        default:
            throw syntax();
        }
        // Checks the token the value ended on: only a NUMBER may follow a minus, so -'a' and -TRUE
        // fail.
        if (negative && type() != NUMBER) {
            throw syntax();
        }
        // Every branch leaves at on the value's last token, and this single step moves past it.
        at++;
        return value;
    }

    private List<Object> values() throws SQLException {
        List<Object> values = new ArrayList<>();
        expect("(");
        do {
            values.add(literal());
        } while (accept(","));
        expect(")");
        return values;
    }

    private SqlStatement insert() throws SQLException {
        SqlStatement.Insert insert = new SqlStatement.Insert();
        expect("INTO");
        insert.table = table();
        // The column list is optional, and without it columns stays empty. Row lengths are not
        // compared with the column count here.
        if (accept("(")) {
            do {
                insert.columns.add(name());
            } while (accept(","));
            expect(")");
        }
        if (is("SELECT")) {
            throw notSupported("INSERT ... SELECT is not supported: " + sql);
        }
        expect("VALUES");
        do {
            // Several parenthesised rows after one VALUES each add a row.
            insert.rows.add(values());
        } while (accept(","));
        return insert;
    }

    private SqlStatement update() throws SQLException {
        SqlStatement.Update update = new SqlStatement.Update();
        update.table = table();
        expect("SET");
        do {
            update.columns.add(name());
            expect("=");
            // The right side of each SET must be a literal; a column name there is reported as not
            // supported.
            if (type() == WORD && !isLiteralWord() || type() == QUOTED) {
                throw notSupported("Only values can be set: " + sql);
            }
            update.values.add(literal());
        } while (accept(","));
        update.where = accept("WHERE") ? condition() : null;
        return update;
    }

    private SqlStatement call() throws SQLException {
        SqlStatement.Call call = new SqlStatement.Call();
        call.name = name();
        // The parentheses are optional, and both CALL p and CALL p() leave arguments empty;
        // arguments are literals only.
        if (accept("(") && !accept(")")) {
            do {
                call.arguments.add(literal());
            } while (accept(","));
            expect(")");
        }
        return call;
    }

    private SqlStatement ddl() throws SQLException {
        SqlStatement.Ddl ddl = new SqlStatement.Ddl();
        String verb = text().toUpperCase();
        at++;
        // Only TABLE is handled; DROP INDEX, for instance, is reported as not supported, naming
        // INDEX.
        if (!accept("TABLE")) {
            throw notSupported(verb + " " + text() + " is not supported: " + sql);
        }
        ddl.table = table();
        if (verb.equals("CREATE")) {
            ddl.kind = SqlStatement.Ddl.CREATE;
            expect("(");
            // The column definitions are kept as raw text between the outer parentheses, nested
            // ones such as DECIMAL(10,2) included.
            ddl.columns = rawTo(")");
            expect(")");
        } else if (verb.equals("DROP")) {
            ddl.kind = SqlStatement.Ddl.DROP;
            ddl.cascade = accept("CASCADE");
        } else if (accept("ADD")) {
            ddl.kind = SqlStatement.Ddl.ADD_COLUMN;
            accept("COLUMN");
            ddl.columns = rawTo(null);
        } else {
            expect("DROP");
            ddl.kind = SqlStatement.Ddl.DROP_COLUMN;
            accept("COLUMN");
            // Only the name's text is kept, with its quotes removed, so the exact-match flag of a
            // quoted name is dropped here.
            ddl.columns = name().text;
        }
        return ddl;
    }

    /** The text up to the closing symbol at this depth of parentheses (or the end), as written. */
    private String rawTo(String close) throws SQLException {
        // The text is cut from the source rather than rebuilt from tokens, so spacing and comments
        // inside it stay as written.
        int start = tokens.get(at)[1];
        int depth = 0;
        // Parentheses raise and lower the depth, so the ) in DECIMAL(10,2) does not stop the scan.
        // With close null, is(null) is never true, and only a ';' at depth 0 or END stops it.
        while (type() != END && !(depth == 0 && (is(close) || is(";")))) {
            depth += is("(") ? 1 : is(")") ? -1 : 0;
            at++;
        }
        // The text ends where the stopping token starts, which leaves the closing symbol for the
        // caller to expect.
        String text = sql.substring(start, tokens.get(at)[1]).trim();
        // An empty definition, as in CREATE TABLE t (), is a syntax error.
        if (text.isEmpty()) {
            throw syntax();
        }
        return text;
    }
}
