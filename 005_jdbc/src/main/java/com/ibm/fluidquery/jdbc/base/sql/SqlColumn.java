/*
 * Describes one column of the raw rows a driver part gives to SelectCursor, and decides whether a
 * column reference in a statement names it. Columns with a non-null aggregate hold a value the
 * part computed, and they are found by grouped rather than by bind.
 */
package com.ibm.fluidquery.jdbc.base.sql;

import com.ibm.fluidquery.jdbc.base.BaseColumnInfo;

/**
 * One column of the rows a part hands to SelectCursor: the table it comes from, under its name in the
 * model and the alias the statement gave it, and its description. In rows the part has grouped itself,
 * a column that holds an aggregate names it (COUNT, SUM, MIN, MAX, AVG) with its operand as the name.
 */
public class SqlColumn {

    public final String table;

    public final String alias;

    public final BaseColumnInfo info;

    public final String aggregate;

    public SqlColumn(String table, String alias, BaseColumnInfo info) {
        this(table, alias, info, null);
    }

    public SqlColumn(String table, String alias, BaseColumnInfo info, String aggregate) {
        this.table = table;
        this.alias = alias;
        this.info = info;
        this.aggregate = aggregate;
    }

    /** Whether the reference names this column: its name, and its table or alias when qualified. */
    public boolean matches(SqlExpr.Column column) {
        return column.name.matches(info.columnName) && (column.qualifier == null
                || column.qualifier.matches(table) || alias != null && column.qualifier.matches(alias));
    }
}
