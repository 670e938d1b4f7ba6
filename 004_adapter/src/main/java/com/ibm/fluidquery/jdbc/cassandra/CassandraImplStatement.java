/*
 * Turns statements parsed by the shared SQL layer into calls on the Cassandra session, and the
 * session's values back into JDBC values. Names resolve against the connection's metadata through
 * table() and column(); toEngine converts literals into the session's value types and toJdbc
 * reverses that on reads. Each WHERE conjunct becomes a session Filter when the session accepts
 * it; what is left is checked on the rows, by SelectCursor for a SELECT and by selected() for
 * UPDATE and DELETE. UPDATE and DELETE first read every matching row in full and only then send
 * one Modification built from those rows. Tables of a collection (child tables) get no pushed-down
 * row range and take all their columns, in table order, on INSERT, UPDATE and DELETE.
 */
package com.ibm.fluidquery.jdbc.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.Modification;
import com.ibm.fluidquery.cassandracloud.adapter.ResultSet;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraResponseHandler;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraSession;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraTable;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.DataTypes;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.ResultReader;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.FunctionArgument;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.FunctionResult;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataColumn;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataKey;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.SchemaMetadata;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.TableMetadata;
import com.ibm.fluidquery.cassandracloud.adapter.query.Filter;
import com.ibm.fluidquery.cassandracloud.adapter.query.Query;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;
import com.ibm.fluidquery.cassandracloud.sql.types.BytesValue;
import com.ibm.fluidquery.cassandracloud.sql.types.DateValue;
import com.ibm.fluidquery.cassandracloud.sql.types.TimeValue;
import com.ibm.fluidquery.cassandracloud.sql.types.TimestampValue;
import com.ibm.fluidquery.jdbc.base.ListCursor;
import com.ibm.fluidquery.jdbc.base.ResultCursor;
import com.ibm.fluidquery.jdbc.base.sql.RowSource;
import com.ibm.fluidquery.jdbc.base.sql.SelectCursor;
import com.ibm.fluidquery.jdbc.base.sql.SqlColumn;
import com.ibm.fluidquery.jdbc.base.sql.SqlExpr;
import com.ibm.fluidquery.jdbc.base.sql.SqlImplStatement;
import com.ibm.fluidquery.jdbc.base.sql.SqlName;
import com.ibm.fluidquery.jdbc.base.sql.SqlParser;
import com.ibm.fluidquery.jdbc.base.sql.SqlStatement;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A statement of the Cassandra driver: the SQL is parsed by the shared layer, its names resolved in
 * the model, and it runs through the session: a SELECT as a Query over all columns of the table with
 * the WHERE terms the session takes, INSERT, UPDATE and DELETE as modifications built from the rows
 * they first read, CALL EXEC_NATIVE as the native function.
 */
public class CassandraImplStatement extends SqlImplStatement {

    /**
     * Maps the SQL comparison text of a parsed term to the Filter operator code the session takes.
     */
    private static final Map<String, Integer> OPERATORS = Map.of("=", Filter.EQ, "<>", Filter.NE, "<", Filter.LT,
            "<=", Filter.LE, ">", Filter.GT, ">=", Filter.GE);

    /** The error mapper's code of a null in a non-nullable column. */
    private static final int NULL_VALUE_ERROR = 11009;

    /**
     * Source of the session, the metadata, the current keyspace and the native functions.
     */
    private final CassandraImplConnection connection;

    CassandraImplStatement(CassandraImplConnection connection) {
        this.connection = connection;
    }

    /**
     * Read from the connection on each use rather than held here.
     */
    private CassandraSession session() {
        return connection.session;
    }

    /**
     * Only SqlException is turned into a SQLException; any other runtime exception is rethrown
     * unchanged.
     */
    @Override
    protected SQLException engineError(RuntimeException e) {
        if (e instanceof SqlException) {
            return CassandraImplConnection.wrap((SqlException) e);
        }
        throw e;
    }

    @Override
    protected long update(SqlStatement.Update update) throws SQLException {
        // The SET columns and values make modify() build an UPDATE.
        return modify(update.sql, update.table, update.where, update.columns, update.values);
    }

    @Override
    protected long delete(SqlStatement.Delete delete) throws SQLException {
        // A null SET list makes modify() build a DELETE.
        return modify(delete.sql, delete.table, delete.where, null, null);
    }

    /** The table a statement names: in its keyspace, else in the connection's, else in any keyspace. */
    private TableMetadata table(SqlStatement.Table name) throws SQLException {
        // Holds the first match outside the connection's keyspace, used only when no better match
        // turns up; with keyspaces ks1 and ks2 both holding t and ks2 current, an unqualified t
        // resolves to ks2.t.
        TableMetadata any = null;
        for (SchemaMetadata schema : connection.metadata.getSchemas()) {
            if (name.schema != null && !name.schema.matches(schema.getName())) {
                continue;
            }
            for (TableMetadata table : schema.getTables()) {
                if (name.name.matches(table.getName())) {
                    // A qualified name returns the first match in a matching keyspace at once; an
                    // unqualified one returns at once only inside the connection's keyspace.
                    if (name.schema != null || schema.getName().equalsIgnoreCase(String.valueOf(connection.keyspace))) {
                        return table;
                    }
                    any = any == null ? table : any;
                }
            }
        }
        if (any == null) {
            throw SqlParser.noTable(name);
        }
        return any;
    }

    /**
     * The index is the column's position in getColumnMetadata(), the same order the queries built
     * here read columns in.
     */
    private static int column(TableMetadata table, SqlName name) throws SQLException {
        ColumnMetadata[] columns = table.getColumnMetadata();
        for (int c = 0; c < columns.length; c++) {
            if (name.matches(columns[c].getName())) {
                return c;
            }
        }
        throw SqlParser.noColumn(name);
    }

    /**
     * A table with a parent object is the table of a collection; the cast expects every table in
     * the model to be a CassandraTable.
     */
    private static boolean isChild(TableMetadata table) {
        return ((CassandraTable) table).getParentObjectName() != null;
    }

    /** A literal as the session's value for a column of the given type ID. */
    static Object toEngine(Object value, int type) throws SQLException {
        // Null passes through unchanged for every type.
        if (value == null) {
            return null;
        }
        try {
            switch (type) {
            case DataTypes.LONG_TYPE_ID:
            case DataTypes.COUNTER_TYPE_ID:
                // Numbers are narrowed by the Number conversions, so 3.9 becomes 3 for INT32; text
                // is trimmed and parsed, so " 42 " becomes 42.
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case DataTypes.INT32_TYPE_ID:
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case DataTypes.SHORT_TYPE_ID:
                return value instanceof Number ? ((Number) value).shortValue() : Short.valueOf(value.toString().trim());
            case DataTypes.BYTE_TYPE_ID:
                return value instanceof Number ? ((Number) value).byteValue() : Byte.valueOf(value.toString().trim());
            case DataTypes.DOUBLE_TYPE_ID:
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
            case DataTypes.FLOAT_TYPE_ID:
                return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString().trim());
            case DataTypes.DECIMAL_TYPE_ID:
            case DataTypes.VARINT_TYPE_ID:
                // DECIMAL and VARINT both become BigDecimal.
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
            case DataTypes.BOOLEAN_TYPE_ID:
                // A number is true when non-zero; text goes through Boolean.valueOf, which gives
                // true only for "true" in any case.
                return value instanceof Boolean ? value : value instanceof Number ? ((Number) value).intValue() != 0
                        : Boolean.valueOf(value.toString().trim());
            case DataTypes.BYTES_TYPE_ID:
                // Text is stored as its UTF-8 bytes.
                return new BytesValue(value instanceof byte[] ? (byte[]) value
                        : value.toString().getBytes(StandardCharsets.UTF_8));
            case DataTypes.TIMESTAMP_TYPE_ID:
                // A java.util.Date keeps only its milliseconds here; text must be in
                // Timestamp.valueOf's format.
                Timestamp timestamp = value instanceof java.util.Date ? new Timestamp(((java.util.Date) value).getTime())
                        : Timestamp.valueOf(value.toString().trim());
                if (value instanceof Timestamp) {
                    // getTime() keeps only milliseconds, so a Timestamp's full nanoseconds are
                    // copied back.
                    timestamp.setNanos(((Timestamp) value).getNanos());
                }
                // floorDiv keeps times before 1970 right: -1500 ms is second -2 plus 500000000
                // nanoseconds.
                return new TimestampValue(Math.floorDiv(timestamp.getTime(), 1000L), timestamp.getNanos());
            case DataTypes.DATE_TYPE_ID:
                LocalDate date = value instanceof Date ? ((Date) value).toLocalDate()
                        : value instanceof Timestamp ? ((Timestamp) value).toLocalDateTime().toLocalDate()
                        : LocalDate.parse(value.toString().trim());
                // A date is stored as seconds since the epoch at the start of its day, so
                // 1970-01-02 becomes 86400.
                return new DateValue(date.toEpochDay() * 86400L);
            case DataTypes.TIME_TYPE_ID:
                LocalTime time = value instanceof Time ? ((Time) value).toLocalTime()
                        : value instanceof Timestamp ? ((Timestamp) value).toLocalDateTime().toLocalTime()
                        : LocalTime.parse(value.toString().trim());
                // Whole seconds since midnight and the nanoseconds within that second; 01:00:00.25
                // is 3600 s and 250000000 ns.
                return new TimeValue(time.toSecondOfDay(), time.getNano(), 0);
            default:
                // Other types keep byte arrays and take everything else as text.
                return value instanceof byte[] ? value : value.toString();
            }
        } catch (RuntimeException e) {
            // Any failure to parse or convert above becomes one SQLException; the type ID indexes
            // ALL_TYPES from one, hence type - 1.
            throw new SQLException("Cannot convert " + value + " to " + DataTypes.ALL_TYPES[type - 1].getTypeName(),
                    "22018");
        }
    }

    /** A value the session read, with a collection's handler read for its column, as a JDBC value. */
    static Object toJdbc(Object value) {
        // Reverses toEngine for values read back from the session.
        if (value instanceof BytesValue) {
            return ((BytesValue) value).getBytes();
        }
        if (value instanceof DateValue) {
            // floorDiv maps the seconds of a day before 1970 to that day: -86400 gives 1969-12-31.
            return Date.valueOf(LocalDate.ofEpochDay(Math.floorDiv(((DateValue) value).getSeconds(), 86400L)));
        }
        if (value instanceof TimestampValue) {
            return ((TimestampValue) value).toTimestamp();
        }
        if (value instanceof TimeValue) {
            TimeValue time = (TimeValue) value;
            // The nanoseconds are cut to milliseconds and added to the start of the second, so
            // 3600 s and 250000000 ns give 01:00:00.250.
            return new Time(Time.valueOf(LocalTime.ofSecondOfDay(time.getSecondOfDay())).getTime()
                    + time.getNanos() / 1000000);
        }
        return value;
    }

    /** The value of a column in the reader's current row; a collection's handler is read once for it. */
    private static Object read(ResultReader reader, int column) {
        // A collection column comes back as a handler, whose value is taken here.
        Object value = reader.getValue(column);
        return value instanceof CassandraResponseHandler ? ((CassandraResponseHandler) value).getValue() : value;
    }

    /** The session's filter for a WHERE term, or null when the term is not a comparison it can take. */
    private Filter filter(MetadataKey key, TableMetadata table, SqlExpr term) throws SQLException {
        Filter filter = null;
        // A comparison with a null value, or an IN list holding a null, gets no filter and stays a
        // term checked on the rows.
        if (term instanceof SqlExpr.Compare && ((SqlExpr.Compare) term).value != null) {
            SqlExpr.Compare compare = (SqlExpr.Compare) term;
            ColumnMetadata column = table.getColumn(column(table, compare.column.name));
            // The literal is converted to the column's type, so '5' against an INT32 column is
            // sent as 5.
            filter = Filter.compare(OPERATORS.get(compare.op), new MetadataColumn(key, column),
                    toEngine(compare.value, column.getSqlType()));
        } else if (term instanceof SqlExpr.In && !((SqlExpr.In) term).values.contains(null)) {
            SqlExpr.In in = (SqlExpr.In) term;
            ColumnMetadata column = table.getColumn(column(table, in.column.name));
            Object[] values = new Object[in.values.size()];
            for (int v = 0; v < values.length; v++) {
                values[v] = toEngine(in.values.get(v), column.getSqlType());
            }
            filter = Filter.in(new MetadataColumn(key, column), values);
        }
        // The session still decides; a filter it rejects comes back as null and its term is
        // checked on the rows.
        return filter != null && session().supportsFilter(null, filter) ? filter : null;
    }

    /**
     * The query of all columns of a table, in table order, with the WHERE terms the session takes;
     * exact[0] is cleared when a term is left to the rows.
     */
    private Query query(TableMetadata table, SqlExpr where, String sql, boolean[] exact) throws SQLException {
        // A fresh key ties every filter and column of this query to the table.
        MetadataKey key = new MetadataKey(table);
        List<Filter> filters = new ArrayList<>();
        // Only the AND-ed terms of the WHERE are tried one by one; a term the session does not
        // take does not stop the others.
        for (SqlExpr term : SqlExpr.conjuncts(where)) {
            Filter filter = filter(key, table, term);
            if (filter == null) {
                // Any term left to the rows means the result is a superset of what the WHERE
                // selects.
                exact[0] = false;
            } else {
                filters.add(filter);
            }
        }
        // No filter gives a query without one, one filter is used as it is, and several are AND-ed
        // together.
        Query query = new Query(key, filters.isEmpty() ? null
                : filters.size() == 1 ? filters.get(0) : Filter.combine(Filter.AND, filters.toArray(new Filter[0])));
        // All columns in table order, so the reader's column c is table column c, which select()
        // and selected() rely on.
        for (ColumnMetadata column : table.getColumnMetadata()) {
            query.columns.add(new MetadataColumn(key, column));
        }
        // The SQL text is set on the session's context before the query runs.
        session().getContext().setSqlText(sql);
        return query;
    }

    @Override
    protected ResultCursor select(SqlStatement.Select select) throws SQLException {
        // Only single-table SELECTs are run.
        if (select.join != null) {
            throw SqlParser.notSupported("Cassandra tables take no JOIN: " + select.sql);
        }
        TableMetadata table = table(select.table);
        boolean[] exact = {true};
        Query query = query(table, select.where, select.sql, exact);
        // Zero leaves OFFSET and LIMIT to SelectCursor; RANGED says the session has applied them.
        int done = 0;
        // The session skips and counts rows itself only when nothing is left to do on them.
        if (exact[0] && !isChild(table) && !select.isGrouped() && select.orderBy.isEmpty()
                && (select.limit > 0 || select.limit < 0 && select.offset > 0)) {
            // A negative limit means none, so OFFSET 5 alone becomes setLimit(query, 5,
            // MAX_VALUE), while LIMIT 10 OFFSET 5 becomes setLimit(query, 5, 10); LIMIT 0 is never
            // passed down.
            session().setLimit(query, (int) select.offset,
                    select.limit < 0 ? Integer.MAX_VALUE : (int) Math.min(select.limit, Integer.MAX_VALUE));
            done = SelectCursor.RANGED;
        }
        ResultReader reader = (ResultReader) session().query(query, 0, false);
        List<SqlColumn> columns = new ArrayList<>();
        for (ColumnMetadata column : table.getColumnMetadata()) {
            // Each column is labelled with the table name and, when given, the statement's alias.
            columns.add(new SqlColumn(table.getName(), select.table.alias == null ? null : select.table.alias.text,
                    CassandraImplConnection.info(column)));
        }
        // The row source reads straight from the session's reader and turns its SqlException into
        // SQLException.
        return new SelectCursor(select, columns, columns.size(), new RowSource() {
            @Override
            public boolean next() throws SQLException {
                try {
                    return reader.next();
                } catch (SqlException e) {
                    throw CassandraImplConnection.wrap(e);
                }
            }

            @Override
            public Object getObject(int column) {
                // Each value is converted as it is fetched.
                return toJdbc(read(reader, column));
            }

            @Override
            public void close() throws SQLException {
                try {
                    // Closing the cursor finishes the reader.
                    reader.finish();
                } catch (SqlException e) {
                    throw CassandraImplConnection.wrap(e);
                }
            }
        }, done);
    }

    /** The rows of a table the WHERE selects, as the session's values, read in full. */
    private List<Object[]> selected(TableMetadata table, SqlExpr where, String sql) throws SQLException {
        // Column references in the WHERE get their table index, so where.test() reads them from
        // values in table order.
        if (where != null) {
            List<SqlExpr.Column> used = new ArrayList<>();
            where.collectColumns(used);
            for (SqlExpr.Column reference : used) {
                reference.index = column(table, reference.name);
            }
        }
        // The exact flag is not needed here: every row is tested against the whole WHERE below
        // anyway.
        ResultReader reader = (ResultReader) session().query(query(table, where, sql, new boolean[1]), 0, false);
        int count = table.getColumnCount();
        List<Object[]> rows = new ArrayList<>();
        while (reader.next()) {
            Object[] row = new Object[count];
            // row keeps the session's values for the Modification; values holds the JDBC values
            // the WHERE is tested on.
            Object[] values = new Object[count];
            for (int c = 0; c < count; c++) {
                row[c] = read(reader, c);
                values[c] = toJdbc(row[c]);
            }
            // Only a TRUE result keeps the row; FALSE or null drops it.
            if (where == null || Boolean.TRUE.equals(where.test(values))) {
                rows.add(row);
            }
        }
        // The whole selection is held in memory and the reader finished before any change is sent.
        reader.finish();
        return rows;
    }

    /**
     * The key columns are the ones with a key position, listed in table order.
     */
    private static MetadataColumn[] keys(MetadataKey key, TableMetadata table) {
        List<MetadataColumn> keys = new ArrayList<>();
        for (ColumnMetadata column : table.getColumnMetadata()) {
            if (column.getKeyPosition() >= 0) {
                keys.add(new MetadataColumn(key, column));
            }
        }
        return keys.toArray(new MetadataColumn[0]);
    }

    /**
     * INSERT: on a table, the listed columns; on the table of a collection, all its columns in table
     * order, the ones not listed null.
     */
    @Override
    protected long insert(SqlStatement.Insert insert) throws SQLException {
        TableMetadata table = table(insert.table);
        MetadataKey key = new MetadataKey(table);
        ColumnMetadata[] tableColumns = table.getColumnMetadata();
        // With no column list every table column takes a value, in table order; positions maps
        // value index c to its table column.
        int[] positions = new int[insert.columns.isEmpty() ? tableColumns.length : insert.columns.size()];
        for (int c = 0; c < positions.length; c++) {
            positions[c] = insert.columns.isEmpty() ? c : column(table, insert.columns.get(c));
        }
        boolean child = isChild(table);
        // A collection's table sends every column with each value at its table position, so for
        // columns (a, b, c) INSERT (c, a) VALUES (3, 1) sends [1, null, 3].
        MetadataColumn[] columns = new MetadataColumn[child ? tableColumns.length : positions.length];
        for (int c = 0; c < columns.length; c++) {
            columns[c] = new MetadataColumn(key, tableColumns[child ? c : positions[c]]);
        }
        Object[][] rows = new Object[insert.rows.size()][];
        for (int r = 0; r < rows.length; r++) {
            List<Object> values = insert.rows.get(r);
            // Each row must have exactly one value per listed column.
            if (values.size() != positions.length) {
                throw new SQLException("INSERT has " + values.size() + " values for " + positions.length + " columns",
                        "21S01");
            }
            rows[r] = new Object[columns.length];
            for (int c = 0; c < positions.length; c++) {
                if (child && values.get(c) == null && !tableColumns[positions[c]].isNullable()) {
                    // The session would skip a null set element and send what is left of the CQL.
                    throw CassandraImplConnection.wrap(
                            session().getErrors().restrictionException(NULL_VALUE_ERROR));
                }
                // On a plain table the value stays at its index in the column list.
                rows[r][child ? positions[c] : c] = toEngine(values.get(c), tableColumns[positions[c]].getSqlType());
            }
        }
        // A collection's table passes its key columns; a plain table passes none, and an insert
        // has no original rows.
        return session().executeModify(new Modification(Modification.INSERT, key, columns,
                child ? keys(key, table) : new MetadataColumn[0], rows, null));
    }

    /**
     * UPDATE (with the columns and values to set) or DELETE, from the rows the WHERE selects. On a
     * table the key columns come first, then the columns set; on the table of a collection every
     * column takes part, in table order.
     */
    private long modify(String sql, SqlStatement.Table name, SqlExpr where, List<SqlName> set, List<Object> values)
            throws SQLException {
        TableMetadata table = table(name);
        MetadataKey key = new MetadataKey(table);
        // DELETE passes no SET list, so it sets nothing.
        int[] setPositions = new int[set == null ? 0 : set.size()];
        Object[] setValues = new Object[setPositions.length];
        for (int s = 0; s < setPositions.length; s++) {
            setPositions[s] = column(table, set.get(s));
            // SET values are converted before any row is read, so a bad literal fails before the
            // query runs.
            setValues[s] = toEngine(values.get(s), table.getColumn(setPositions[s]).getSqlType());
        }
        List<Object[]> selected = selected(table, where, sql);
        if (selected.isEmpty()) {
            // Nothing matched, so no modification is sent and the count is 0.
            return 0;
        }
        MetadataColumn[] keys = keys(key, table);
        List<Integer> positions = new ArrayList<>();
        // Key columns (every column on a collection's table) come first in table order, then SET
        // columns not yet listed, in SET order: for table (k, a, b) keyed on k, SET b, a gives
        // positions [0, 2, 1].
        for (int c = 0; c < table.getColumnCount(); c++) {
            if (isChild(table) || table.getColumn(c).getKeyPosition() >= 0) {
                positions.add(c);
            }
        }
        for (int position : setPositions) {
            if (!positions.contains(position)) {
                positions.add(position);
            }
        }
        MetadataColumn[] columns = new MetadataColumn[positions.size()];
        Object[][] rows = new Object[selected.size()][columns.length];
        Object[][] originals = new Object[selected.size()][columns.length];
        // Each row starts as its original values and the SET values overwrite their columns; when
        // one column is set twice, the later value stays.
        for (int c = 0; c < columns.length; c++) {
            int position = positions.get(c);
            columns[c] = new MetadataColumn(key, table.getColumn(position));
            for (int r = 0; r < rows.length; r++) {
                originals[r][c] = selected.get(r)[position];
                rows[r][c] = originals[r][c];
                for (int s = 0; s < setPositions.length; s++) {
                    if (setPositions[s] == position) {
                        rows[r][c] = setValues[s];
                    }
                }
            }
        }
        // An UPDATE also passes the original rows next to the changed ones; a DELETE passes none.
        return session().executeModify(new Modification(set == null ? Modification.DELETE : Modification.UPDATE, key,
                columns, keys, rows, set == null ? null : originals));
    }

    /** CALL of a native function, with the CQL text and, when given, whether to refresh the schema. */
    @Override
    protected ResultCursor call(SqlStatement.Call call) throws SQLException {
        // The first function whose name matches is run.
        for (FunctionResult function : connection.functions()) {
            if (!call.name.matches(function.getName())) {
                continue;
            }
            FunctionArgument[] arguments = function.getArguments();
            // At least one argument is needed and no more than the function declares.
            if (call.arguments.isEmpty() || call.arguments.size() > arguments.length) {
                throw new SQLException(function.getName() + " takes 1 to " + arguments.length + " arguments", "07001");
            }
            Object[] values = new Object[call.arguments.size()];
            for (int a = 0; a < values.length; a++) {
                Object value = call.arguments.get(a);
                // Boolean parameters are converted like a BOOLEAN column's literal; every other
                // argument goes as text, with null kept as null.
                values[a] = arguments[a].getSqlType() == Types.BOOLEAN
                        ? toEngine(value, DataTypes.BOOLEAN_TYPE_ID) : value == null ? null : value.toString();
            }
            ResultSet output = session().executeNative(function, arguments, values);
            String[] names = output.getColumnNames();
            List<Object[]> rows = new ArrayList<>();
            // The native result is read in full into a list before the cursor is returned.
            while (output.next()) {
                Object[] row = new Object[names.length];
                for (int c = 0; c < names.length; c++) {
                    row[c] = output.getValue(c);
                }
                rows.add(row);
            }
            return ListCursor.ofText(names, rows);
        }
        // Reached only when no function name matches.
        throw new SQLException("Procedure not found: " + call.name, "42000");
    }
}
