/*
 * Gives every parsed expression node a fixed int kind that callers test through getKind; the
 * nested classes model a column name that may be qualified.
 */
package com.ibm.fluidquery.mongodbcloud.sql;

/** A node of a parsed SQL expression; its kind says what it is. */
public abstract class SqlExpression {

    public static final int KIND_COLUMN = 2;
    public static final int KIND_NAME = 3;

    private final int kind;

    protected SqlExpression(int kind) {
        this.kind = kind;
    }

    public int getKind() {
        return kind;
    }

    /** A column reference; table is the qualifier, or null. */
    public static class SqlColumn extends SqlExpression {

        /**
         * Public and not final, so the qualifier can be set after construction; null means
         * unqualified.
         */
        public SqlExpression table;

        public SqlColumn(int kind, SqlExpression table) {
            super(kind);
            this.table = table;
        }
    }

    /** A name as written, possibly qualified by table. */
    public static class SqlName extends SqlColumn {

        public final String name;

        public SqlName(String name, SqlExpression table) {
            // Always tagged KIND_NAME, whatever kind SqlColumn itself would allow.
            super(KIND_NAME, table);
            this.name = name;
        }
    }
}
