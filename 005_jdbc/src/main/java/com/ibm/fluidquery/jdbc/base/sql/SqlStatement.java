/*
 * Parse results as plain mutable objects: SqlParser creates one subclass per statement kind, fills
 * its public fields as it reads, and sets sql last. Table and SqlExpr.Column carry SqlName parts,
 * so names resolve through SqlName.matches. Literal values sit in lists as Long, BigDecimal,
 * Double, String, Boolean, byte[], JDBC date types or null, and fields are stored as read with no
 * cross-checks.
 */
package com.ibm.fluidquery.jdbc.base.sql;

import java.util.ArrayList;
import java.util.List;

/** A statement as SqlParser reads it; the text it was read from is kept in sql. */
public abstract class SqlStatement {

    /**
     * Set by SqlParser.parse only after the whole statement has parsed.
     */
    public String sql;

    /** [schema.]name, with the alias a SELECT gives it. */
    public static final class Table {

        public final SqlName schema;

        public final SqlName name;

        /**
         * Assigned after construction, only for a SELECT's table and its joined table; null when
         * no alias is given.
         */
        public SqlName alias;

        public Table(SqlName schema, SqlName name) {
            this.schema = schema;
            this.name = name;
        }

        @Override
        public String toString() {
            // With a schema this gives s.t through SqlName.toString, which prints the text without
            // quotes.
            return schema == null ? name.text : schema + "." + name;
        }
    }

    /** An item of a select list: a column, or an aggregate (COUNT, SUM, MIN, MAX, AVG) of a column or of * (COUNT). */
    public static final class Item {

        public final SqlExpr.Column column;

        /**
         * The upper-cased function name, or null for a plain column; column is null only for
         * COUNT(*).
         */
        public final String aggregate;

        public SqlName alias;

        public Item(SqlExpr.Column column, String aggregate) {
            this.column = column;
            this.aggregate = aggregate;
        }

        /** The label of its result column: the alias, the column's name, or AGG(operand). */
        public String label() {
            if (alias != null) {
                return alias.text;
            }
            // Unaliased, sum(price) is labelled SUM(price), COUNT(*) is labelled COUNT(*), and a.b
            // is labelled b, without its qualifier.
            return aggregate == null ? column.name.text
                    : aggregate + "(" + (column == null ? "*" : column.name.text) + ")";
        }
    }

    public static final class Order {

        public final SqlExpr.Column column;

        /**
         * False both for ASC and when no direction is given.
         */
        public final boolean descending;

        public Order(SqlExpr.Column column, boolean descending) {
            this.column = column;
            this.descending = descending;
        }
    }

    /** [INNER] JOIN table ON left = right. */
    public static final class Join {

        public final Table table;

        /**
         * left is the column before the = in ON and right the one after; either may be qualified
         * by either table.
         */
        public final SqlExpr.Column left;

        public final SqlExpr.Column right;

        public Join(Table table, SqlExpr.Column left, SqlExpr.Column right) {
            this.table = table;
            this.left = left;
            this.right = right;
        }
    }

    public static final class Select extends SqlStatement {

        /** Empty for SELECT *. */
        public final List<Item> items = new ArrayList<>();

        public Table table;

        /**
         * Null when there is no join.
         */
        public Join join;

        public SqlExpr where;

        public final List<SqlExpr.Column> groupBy = new ArrayList<>();

        public final List<Order> orderBy = new ArrayList<>();

        /** -1 without LIMIT. */
        public long limit = -1;

        /**
         * 0 when there is no OFFSET.
         */
        public long offset;

        /** Whether it groups: a GROUP BY or an aggregate in its list. */
        public boolean isGrouped() {
            // SELECT COUNT(*) FROM t groups even without GROUP BY.
            if (!groupBy.isEmpty()) {
                return true;
            }
            for (Item item : items) {
                if (item.aggregate != null) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * INSERT INTO table [(columns)] VALUES (...), ...; no columns means the table's, in order. UPSERT
     * INTO, the same, inserts or updates rows by a key of the part's choosing.
     */
    public static final class Insert extends SqlStatement {

        public boolean upsert;

        public Table table;

        /**
         * Each row in rows is one VALUES tuple, in the order of these columns.
         */
        public final List<SqlName> columns = new ArrayList<>();

        public final List<List<Object>> rows = new ArrayList<>();
    }

    /** UPDATE table SET column = literal, ... [WHERE condition]. */
    public static final class Update extends SqlStatement {

        public Table table;

        public final List<SqlName> columns = new ArrayList<>();

        /**
         * values[i] is the literal assigned to columns[i].
         */
        public final List<Object> values = new ArrayList<>();

        public SqlExpr where;
    }

    public static final class Delete extends SqlStatement {

        public Table table;

        /**
         * Null when no WHERE was given.
         */
        public SqlExpr where;
    }

    /** CALL name(literal, ...), also as {call ...}. */
    public static final class Call extends SqlStatement {

        public SqlName name;

        public final List<Object> arguments = new ArrayList<>();
    }

    /**
     * CREATE TABLE table (columns), ALTER TABLE table ADD [COLUMN] column, ALTER TABLE table DROP
     * [COLUMN] name, DROP TABLE table [CASCADE]; the column text is kept as written.
     */
    public static final class Ddl extends SqlStatement {

        /**
         * The values of kind; the parser sets exactly one of them.
         */
        public static final int CREATE = 1;

        public static final int ADD_COLUMN = 2;

        public static final int DROP_COLUMN = 3;

        public static final int DROP = 4;

        public int kind;

        public Table table;

        /** The text of the columns to create or add; the name of the column to drop. */
        public String columns;

        /**
         * Set only by DROP TABLE ... CASCADE.
         */
        public boolean cascade;
    }
}
