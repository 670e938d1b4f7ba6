/*
 * Turns the raw rows of a RowSource into the result of a SELECT, finishing whatever the part
 * reports through done that it has not done itself. The constructor binds every column reference
 * to a source position, builds the result column descriptions and decides between two modes.
 * Grouping or sorting here makes readAll read, filter, group, sort and project every row up front.
 * Otherwise next streams rows one at a time through nextSourceRow and project. OFFSET and LIMIT
 * are applied in next in both modes unless the part has ranged the rows itself.
 */
package com.ibm.fluidquery.jdbc.base.sql;

import com.ibm.fluidquery.jdbc.base.BaseColumnInfo;
import com.ibm.fluidquery.jdbc.base.ResultCursor;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a SELECT, from the rows a part read for it: what the part left undone of the WHERE test,
 * the grouping with its aggregates, the sort and the offset and limit is done here, then the select
 * list is projected. Rows are streamed when nothing needs them all at once.
 */
public class SelectCursor extends ResultCursor {

    /** What the part has done itself, to be passed as done. */
    public static final int FILTERED = 1;

    public static final int GROUPED = 2;

    public static final int SORTED = 4;

    public static final int RANGED = 8;

    private final SqlStatement.Select select;

    private final List<SqlColumn> columns;

    private final RowSource source;

    private final int done;

    private final BaseColumnInfo[] infos;

    /** For each result column: its position in the source row, or -1 for an aggregate computed here. */
    private final int[] positions;

    /**
     * This is true when the statement has aggregates or GROUP BY that the part has not computed.
     * The result rows are then built here and are already in select-list order.
     */
    private final boolean groupHere;

    /** The result rows when they are all read first; null while streaming. */
    private List<Object[]> rows;

    private int index = -1;

    private Object[] current;

    /**
     * Counts source rows dropped for OFFSET while streaming. Because it persists across calls,
     * only the first call to next skips them.
     */
    private long skipped;

    /**
     * Counts rows handed out while streaming, checked against LIMIT.
     */
    private long returned;

    /**
     * The result of select over the source rows, whose columns are described in order; SELECT * lists
     * the first starCount of them.
     */
    public SelectCursor(SqlStatement.Select select, List<SqlColumn> columns, int starCount, RowSource source,
            int done) throws SQLException {
        this.select = select;
        this.columns = columns;
        this.source = source;
        this.done = done;
        // Everything below depends on this choice, because a grouping done here changes what a
        // position means: it points into output rows rather than source rows.
        this.groupHere = select.isGrouped() && (done & GROUPED) == 0;
        // bind stores each position in column.index, which is where the WHERE test reads the row.
        // These references therefore have to be bound before any row is tested.
        if (select.where != null && (done & FILTERED) == 0) {
            List<SqlExpr.Column> used = new ArrayList<>();
            select.where.collectColumns(used);
            for (SqlExpr.Column column : used) {
                bind(column);
            }
        }
        // The GROUP BY columns are bound so that readAll can build group keys from
        // row[column.index].
        if (groupHere) {
            for (SqlExpr.Column column : select.groupBy) {
                bind(column);
            }
        }
        // When the select list is empty it is SELECT *, which maps result column i to source
        // column i for the first starCount columns.
        int count = select.items.isEmpty() ? starCount : select.items.size();
        infos = new BaseColumnInfo[count];
        positions = new int[count];
        for (int i = 0; i < count; i++) {
            SqlStatement.Item item = select.items.isEmpty() ? null : select.items.get(i);
            if (item == null || item.aggregate == null) {
                // bind throws an SQLException when no source column matches, so an unknown name
                // fails here, before any row is read.
                positions[i] = item == null ? i : bind(item.column);
                infos[i] = label(columns.get(positions[i]).info, item == null ? null : item.alias);
            } else {
                // Aggregates computed here have no source position (-1) and are filled in by
                // readAll. When the part grouped the rows, the aggregate is read from the column
                // where the part put it.
                positions[i] = groupHere ? -1 : grouped(item);
                infos[i] = aggregateInfo(item, item.column == null ? null
                        : columns.get(groupHere ? bind(item.column) : positions[i]).info);
            }
        }
        // This check runs after positions is filled, because itemOf reads positions. It is skipped
        // when the part already sorted the rows.
        for (SqlStatement.Order order : (done & SORTED) == 0 ? select.orderBy : List.<SqlStatement.Order>of()) {
            // A column that is no item is sorted on in the source rows, which a grouping does not keep.
            if (itemOf(order.column) < 0 && (select.isGrouped() || !bindable(order.column))) {
                throw SqlParser.noColumn(order.column);
            }
        }
        // Either case needs every row at once. A plain stream with only OFFSET or LIMIT keeps rows
        // null and reads lazily.
        if (groupHere || !select.orderBy.isEmpty() && (done & SORTED) == 0) {
            rows = readAll();
        }
    }

    /** Binds a column reference to its position in the source rows. */
    private int bind(SqlExpr.Column column) throws SQLException {
        for (int i = 0; i < columns.size(); i++) {
            // Columns holding aggregates computed by the part are skipped, and the first match
            // wins, so an unqualified name shared by two tables binds to the earlier one.
            if (columns.get(i).aggregate == null && columns.get(i).matches(column)) {
                column.index = i;
                return i;
            }
        }
        throw SqlParser.noColumn(column);
    }

    /** Binds the column reference when the source has it. */
    private boolean bindable(SqlExpr.Column column) {
        // This is used only as a test, but a successful bind still sets column.index, which the
        // sort in readAll later relies on.
        try {
            bind(column);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /** The source column that holds an aggregate the part has computed. */
    private int grouped(SqlStatement.Item item) throws SQLException {
        for (int i = 0; i < columns.size(); i++) {
            SqlColumn column = columns.get(i);
            if (item.aggregate.equals(column.aggregate)
                    && (item.column == null ? "*".equals(column.info.columnName) : column.matches(item.column))) {
                return i;
            }
        }
        throw SqlParser.noColumn(item.label());
    }

    /** The select item an ORDER BY column names, by its alias or as the same column; -1 if none. */
    private int itemOf(SqlExpr.Column column) {
        for (int i = 0; i < select.items.size(); i++) {
            SqlStatement.Item item = select.items.get(i);
            // A reference matches by alias only when it is unqualified. Otherwise it must name the
            // same source column as a plain item. Aggregates computed here, with position -1, can
            // only be matched by alias.
            if (column.qualifier == null && item.alias != null && column.name.matches(item.alias.text)
                    || item.aggregate == null && positions[i] >= 0 && columns.get(positions[i]).matches(column)) {
                return i;
            }
        }
        return -1;
    }

    private static BaseColumnInfo label(BaseColumnInfo info, SqlName alias) {
        if (alias == null) {
            return info;
        }
        // A copy is made so that the alias sets the label without changing the column description
        // shared with the source. Without an alias the same object is returned.
        BaseColumnInfo labelled = new BaseColumnInfo(info.columnName, info.sqlType, info.typeName);
        labelled.columnLabel = alias.text;
        labelled.nullable = info.nullable;
        labelled.caseSensitive = info.caseSensitive;
        labelled.displaySize = info.displaySize;
        labelled.precision = info.precision;
        labelled.scale = info.scale;
        labelled.signed = info.signed;
        return labelled;
    }

    private static BaseColumnInfo aggregateInfo(SqlStatement.Item item, BaseColumnInfo operand) {
        BaseColumnInfo info;
        switch (item.aggregate) {
        case "COUNT":
            info = new BaseColumnInfo(item.label(), Types.BIGINT, "BIGINT");
            break;
        case "AVG":
            info = new BaseColumnInfo(item.label(), Types.DOUBLE, "DOUBLE");
            break;
        case "SUM":
            // A SUM of TINYINT to BIGINT values is reported as BIGINT. Any other SUM, and MIN and
            // MAX, keep the operand's type, precision and scale.
            if (integral(operand.sqlType)) {
                info = new BaseColumnInfo(item.label(), Types.BIGINT, "BIGINT");
                break;
            }
            // fall through: a sum has its operand's type
        default:
            info = new BaseColumnInfo(item.label(), operand.sqlType, operand.typeName);
            info.precision = operand.precision;
            info.scale = operand.scale;
        }
        // Every aggregate is reported as nullable, since it is NULL over a group whose values are
        // all NULL.
        info.nullable = java.sql.ResultSetMetaData.columnNullable;
        return info;
    }

    private static boolean integral(int sqlType) {
        return sqlType == Types.TINYINT || sqlType == Types.SMALLINT || sqlType == Types.INTEGER
                || sqlType == Types.BIGINT;
    }

    /** The next source row that passes the WHERE test, or null after the last. */
    private Object[] nextSourceRow() throws SQLException {
        while (source.next()) {
            // The row is copied out of the source, so it stays valid after the source moves on and
            // can be kept by readAll.
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = source.getObject(i);
            }
            // Only a TRUE result keeps the row. FALSE and unknown (null) both drop it, as SQL
            // requires.
            if (select.where == null || (done & FILTERED) != 0 || Boolean.TRUE.equals(select.where.test(row))) {
                return row;
            }
        }
        return null;
    }

    private Object[] project(Object[] row) {
        Object[] result = new Object[positions.length];
        for (int i = 0; i < result.length; i++) {
            // positions maps result columns to source columns, so with positions {2, 0} the source
            // row [a, b, c] becomes [c, a].
            result[i] = row[positions[i]];
        }
        return result;
    }

    /** Reads every row, groups or sorts them, and keeps the rows of the result. */
    private List<Object[]> readAll() throws SQLException {
        List<Object[]> all = new ArrayList<>();
        for (Object[] row; (row = nextSourceRow()) != null;) {
            all.add(row);
        }
        // The source is closed as soon as it is exhausted. From then on the rows live only in the
        // list.
        source.close();
        if (groupHere) {
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] row : all) {
                List<Object> key = new ArrayList<>();
                for (SqlExpr.Column column : select.groupBy) {
                    key.add(row[column.index]);
                }
                // The LinkedHashMap keeps groups in the order their first row appeared, so without
                // ORDER BY the groups come out in input order. The List keys compare element by
                // element with equals.
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
            // An aggregate without GROUP BY over no rows still yields one row, so SELECT COUNT(*)
            // over an empty table gives 0. With GROUP BY it gives no rows.
            if (groups.isEmpty() && select.groupBy.isEmpty()) {
                groups.put(List.of(), all);
            }
            List<Object[]> result = new ArrayList<>();
            for (List<Object[]> group : groups.values()) {
                Object[] out = new Object[positions.length];
                for (int i = 0; i < out.length; i++) {
                    SqlStatement.Item item = select.items.get(i);
                    // A plain item takes its value from the first row of the group. In an empty
                    // group it is NULL.
                    out[i] = item.aggregate == null ? group.isEmpty() ? null : group.get(0)[positions[i]]
                            : aggregate(item, group);
                }
                result.add(out);
            }
            all = result;
        }
        if (!select.orderBy.isEmpty() && (done & SORTED) == 0) {
            Comparator<Object[]> order = null;
            for (SqlStatement.Order key : select.orderBy) {
                int item = itemOf(key.column);
                // Grouped output rows are already in item order, so the item index is the
                // position. The constructor's check guarantees such a key is an item. Ungrouped
                // rows are still source rows, so the key uses the item's source position or the
                // key's own bound index.
                int position = groupHere ? item : item >= 0 ? positions[item] : key.column.index;
                Comparator<Object[]> next = (a, b) -> compareNullsFirst(a[position], b[position]);
                // Reversing the comparator for DESC also moves NULLs from first to last.
                next = key.descending ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            all.sort(order);
        }
        // Rows built by grouping are already projected. Source rows are projected only after
        // sorting, because a sort key may be a column outside the select list.
        if (!groupHere) {
            List<Object[]> projected = new ArrayList<>(all.size());
            for (Object[] row : all) {
                projected.add(project(row));
            }
            all = projected;
        }
        return all;
    }

    private static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            // NULL sorts before every value, and two NULLs are equal.
            return a == null ? b == null ? 0 : -1 : 1;
        }
        try {
            return SqlExpr.compare(a, b);
        } catch (SQLException e) {
            // Values that SqlExpr.compare cannot relate, such as a text that is no number next to
            // a number, fall back to ordering by their text, so the sort does not fail.
            return a.toString().compareTo(b.toString());
        }
    }

    private static Object aggregate(SqlStatement.Item item, List<Object[]> group) throws SQLException {
        if (item.column == null) {
            // No operand means COUNT(*), which counts rows, NULLs included.
            return (long) group.size();
        }
        long count = 0;
        Object best = null;
        BigDecimal sum = BigDecimal.ZERO;
        boolean exact = true;
        boolean integral = true;
        for (Object[] row : group) {
            Object value = row[item.column.index];
            // NULL values are skipped by every aggregate with an operand, so COUNT(x) counts only
            // non-null values.
            if (value == null) {
                continue;
            }
            count++;
            if (item.aggregate.equals("MIN") || item.aggregate.equals("MAX")) {
                int c = best == null ? 0 : SqlExpr.compare(value, best);
                if (best == null || (item.aggregate.equals("MIN") ? c < 0 : c > 0)) {
                    best = value;
                }
            } else if (!item.aggregate.equals("COUNT")) {
                sum = sum.add(SqlExpr.number(value));
                // exact turns false once any Double or Float is summed, and integral stays true
                // only while every value is a Long, Integer, Short or Byte.
                exact &= !(value instanceof Double || value instanceof Float);
                integral &= value instanceof Long || value instanceof Integer || value instanceof Short
                        || value instanceof Byte;
            }
        }
        switch (item.aggregate) {
        case "COUNT":
            return count;
        case "MIN":
        case "MAX":
            return best;
        case "AVG":
            // AVG divides the exact sum as a double, so the values 1 and 2 give 1.5. When every
            // value was NULL the result is NULL.
            return count == 0 ? null : sum.doubleValue() / count;
        default:
            // The sum's type follows its inputs. Integers give a Long, so 1 and 2 give 3L. An
            // integer with a BigDecimal 2.5 gives the BigDecimal 3.5. Any Double or Float makes
            // the result a Double.
            return count == 0 ? null : integral ? (Object) sum.longValue() : exact ? sum : (Object) sum.doubleValue();
        }
    }

    @Override
    public int getColumnCount() {
        return infos.length;
    }

    @Override
    public BaseColumnInfo getColumnInfo(int column) {
        return infos[column - 1];
    }

    @Override
    public boolean next() throws SQLException {
        boolean ranged = (done & RANGED) != 0;
        if (rows != null) {
            if (index < 0 && !ranged) {
                // On the first call the index is set to just before OFFSET, capped at the row
                // count. With offset 2, limit 3 and 10 rows, the calls return the rows at indices
                // 2, 3 and 4, and then false.
                index = (int) Math.min(select.offset, rows.size()) - 1;
            }
            index++;
            // A negative limit means no LIMIT. When the part ranged the rows, every row is
            // returned.
            boolean more = index < rows.size() && (ranged || select.limit < 0 || index < select.offset + select.limit);
            current = more ? rows.get(index) : null;
            return more;
        }
        // The limit is checked before any row is read, so that no source row is consumed past the
        // limit.
        if (!ranged && select.limit >= 0 && returned >= select.limit) {
            current = null;
            return false;
        }
        Object[] row;
        // The first rows are discarded until offset rows have been skipped. With offset 2, the
        // third row that passes the WHERE test is the first one returned.
        while ((row = nextSourceRow()) != null && !ranged && skipped < select.offset) {
            skipped++;
        }
        current = row == null ? null : project(row);
        if (row != null) {
            returned++;
        }
        return row != null;
    }

    @Override
    public Object getObject(int column) throws SQLException {
        if (current == null) {
            // Reading before the first next or after the last throws an SQLException with SQLSTATE
            // 24000.
            throw new SQLException("No current row", "24000");
        }
        return current[column - 1];
    }

    @Override
    public void close() throws SQLException {
        // Streaming mode needs this call to release the source. In read-all mode readAll has
        // already closed it.
        source.close();
    }
}
