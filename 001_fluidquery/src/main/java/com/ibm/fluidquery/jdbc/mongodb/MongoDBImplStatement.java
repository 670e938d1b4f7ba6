/*
 * Carries the statements that the shared SqlImplStatement layer has parsed into calls on the
 * connection's MongoDB session. table, column and convert resolve names in the connection's model
 * and turn literals into the engine's values. filter writes as much of a WHERE as the adapter can
 * express and tracks whether that was all of it; this decides whether groupOnServer may hand a
 * grouped SELECT to the server. Everything not sent is left to SelectCursor through its done
 * flags. UPDATE and DELETE reuse select to read the keys of matching rows, then send one batch
 * keyed on them.
 */
package com.ibm.fluidquery.jdbc.mongodb;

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
import com.ibm.fluidquery.mongodbcloud.adapter.BatchRequest;
import com.ibm.fluidquery.mongodbcloud.adapter.ResultRows;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnRef;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ParameterDescriptor;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ParameterSpec;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.TableDescriptor;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoColumn;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBColumnType;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ibm.fluidquery.mongodbcloud.adapter.query.ColumnDef;
import com.ibm.fluidquery.mongodbcloud.adapter.query.ColumnExpression;
import com.ibm.fluidquery.mongodbcloud.adapter.query.CompositeExpression;
import com.ibm.fluidquery.mongodbcloud.adapter.query.Expression;
import com.ibm.fluidquery.mongodbcloud.adapter.query.ExpressionList;
import com.ibm.fluidquery.mongodbcloud.adapter.query.Query;
import com.ibm.fluidquery.mongodbcloud.sql.Catalog;
import com.ibm.fluidquery.mongodbcloud.sql.QueryContext;
import com.ibm.fluidquery.mongodbcloud.sql.SortItem;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.SqlExpression;
import com.ibm.fluidquery.mongodbcloud.sql.lib.FunctionDescriptor;
import com.ibm.fluidquery.mongodbcloud.sql.types.BinaryValue;
import com.ibm.fluidquery.mongodbcloud.sql.types.BlobValue;
import com.ibm.fluidquery.mongodbcloud.sql.types.ColumnType;
import com.ibm.fluidquery.mongodbcloud.sql.types.SqlTypes;
import com.ibm.fluidquery.mongodbcloud.sql.types.TimestampValue;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A statement of the MongoDB driver: the SQL is parsed by the shared layer, its names resolved in the
 * model, and it runs through the adapter: a SELECT as a Query (find, or an aggregate when the session
 * takes the whole of its grouping), INSERT, UPDATE and DELETE as batch requests, CALL as a procedure.
 */
public class MongoDBImplStatement extends SqlImplStatement {

    /**
     * The six comparison operators filter can write, mapped to the adapter's ColumnExpression
     * codes.
     */
    private static final Map<String, Integer> OPERATORS = Map.of("=", ColumnExpression.EQUAL, ">=",
            ColumnExpression.GREATER_EQUAL, ">", ColumnExpression.GREATER, "<", ColumnExpression.LESS, "<=",
            ColumnExpression.LESS_EQUAL, "<>", ColumnExpression.NOT_EQUAL);

    /**
     * The aggregates the server may compute; COUNT is absent, so a grouped statement with COUNT is
     * grouped on the rows.
     */
    private static final Map<String, Integer> AGGREGATES = Map.of("SUM", ColumnDef.SUM, "MIN", ColumnDef.MIN,
            "MAX", ColumnDef.MAX, "AVG", ColumnDef.AVG);

    /**
     * Gives access to the model, the schema name and the session that MongoDBImplConnection.open
     * set up.
     */
    private final MongoDBImplConnection connection;

    MongoDBImplStatement(MongoDBImplConnection connection) {
        this.connection = connection;
    }

    /**
     * Read from the connection on every call, so all statements of one connection share its single
     * session.
     */
    private MongoDBSession session() {
        return connection.session;
    }

    @Override
    protected SQLException engineError(RuntimeException e) {
        // Only the engine's SqlException becomes an SQLException; any other runtime exception is
        // rethrown as it is.
        if (e instanceof SqlException) {
            return MongoDBImplConnection.wrap((SqlException) e);
        }
        throw e;
    }

    @Override
    protected long update(SqlStatement.Update update) throws SQLException {
        // UPDATE passes its SET columns and values; DELETE below passes null for both, which
        // modify takes as the sign of a delete.
        return modify(update.table, update.where, update.columns, update.values);
    }

    @Override
    protected long delete(SqlStatement.Delete delete) throws SQLException {
        return modify(delete.table, delete.where, null, null);
    }

    /** The table a statement names: in its schema, else in the DatabaseName's, else in any schema. */
    private ColumnRef table(SqlStatement.Table name) throws SQLException {
        // any holds the first match met in a schema other than the connection's; it is the answer
        // only for an unqualified name that the connection's schema lacks.
        ColumnRef any = null;
        for (int s = 0; s < connection.database.getModel().getSchemaCount(); s++) {
            TableDescriptor schema = connection.database.getModel().getSchema(s);
            if (name.schema != null && !name.schema.matches(schema.getName())) {
                continue;
            }
            for (int t = 0; t < schema.getColumnCount(); t++) {
                if (name.name.matches(schema.getColumn(t).getName())) {
                    // A qualified name returns at its first match; an unqualified one returns at
                    // once only inside the connection's schema. With schema sales and tables
                    // orders in both archive and sales, FROM orders gives sales.orders and FROM
                    // archive.orders gives archive's.
                    if (name.schema != null || schema.getName().equals(connection.schema)) {
                        return schema.getColumn(t);
                    }
                    any = any == null ? schema.getColumn(t) : any;
                }
            }
        }
        if (any == null) {
            // Thrown when no schema holds the table, whether or not the name was qualified.
            throw SqlParser.noTable(name);
        }
        return any;
    }

    private static ColumnMetadata column(ColumnRef table, SqlName name) throws SQLException {
        // The first column whose name matches wins, in the table's column order.
        for (ColumnMetadata column : table.getColumns()) {
            if (name.matches(column.getName())) {
                return column;
            }
        }
        throw SqlParser.noColumn(name);
    }

    private static ColumnMetadata column(ColumnRef table, SqlExpr.Column reference) throws SQLException {
        return column(table, reference.name);
    }

    /**
     * A literal as the engine's value of a column of the given type code (java.sql.Types, or the
     * engine's for BIGINT and binary): a whole number that does not fit the type is refused.
     */
    static Object convert(Object value, int sqlType) throws SQLException {
        // NULL stays null for every type and never reaches the switch.
        if (value == null) {
            return null;
        }
        try {
            switch (sqlType) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                // Numbers pass through BigDecimal, so a fraction is cut toward zero and an
                // overflow throws: 3.9 gives 3, while 3000000000 fails intValueExact and becomes
                // the SQLException below. Strings must parse as whole numbers.
                return value instanceof Number ? new BigDecimal(value.toString()).toBigInteger().intValueExact()
                        : Integer.valueOf(value.toString().trim());
            case Types.BIGINT:
            case ColumnType.SQL_BIGINT:
                return value instanceof Number ? new BigDecimal(value.toString()).toBigInteger().longValueExact()
                        : Long.valueOf(value.toString().trim());
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
            case Types.DECIMAL:
            case Types.NUMERIC:
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
            case Types.BOOLEAN:
            case Types.BIT:
                // Any number whose int value is nonzero is true, so 0.5 gives false; a string is
                // true only for true in any case, so yes gives false.
                return value instanceof Boolean ? value : value instanceof Number ? ((Number) value).intValue() != 0
                        : Boolean.valueOf(value.toString().trim());
            case Types.TIMESTAMP:
            case Types.DATE:
                // Strings must have Timestamp.valueOf's date-and-time form, so a literal holding
                // only a date fails to convert.
                Timestamp timestamp = value instanceof java.util.Date
                        ? new Timestamp(((java.util.Date) value).getTime())
                        : Timestamp.valueOf(value.toString().trim());
                // floorDiv keeps the seconds right before 1970: a time of -1500 ms gives -2
                // seconds plus the Timestamp's 500000000 nanos, which is -1.5 s.
                return new TimestampValue(Math.floorDiv(timestamp.getTime(), 1000L), timestamp.getNanos());
            case ColumnType.SQL_BINARY:
            case ColumnType.SQL_VARBINARY:
                // Binary columns take only a byte array; any other value fails the cast and is
                // reported as not convertible.
                return new BlobValue((byte[]) value, false);
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.CHAR:
                // Text keeps a byte array as it is and writes any other value as its toString.
                return value instanceof byte[] ? value : value.toString();
            default:
                // Other type codes pass the literal through unchanged.
                return value;
            }
        } catch (RuntimeException e) {
            // Parse, cast and range failures all end here as one SQLException that names the value
            // and the type.
            throw new SQLException("Cannot convert " + value + " to " + SqlTypes.typeName(sqlType), "22018");
        }
    }

    /** A value the session read as a JDBC value: a date as a Timestamp, binary data as its bytes. */
    static Object toJdbc(Object value) {
        if (value instanceof TimestampValue) {
            // Seconds times 1000 gives the whole-second time, and setNanos then supplies the
            // fraction: 2 s and 500000000 ns give 2.5 s.
            Timestamp timestamp = new Timestamp(((TimestampValue) value).getSeconds() * 1000L);
            timestamp.setNanos(((TimestampValue) value).getNanos());
            return timestamp;
        }
        // Anything else, null included, is returned unchanged.
        return value instanceof BinaryValue ? ((BinaryValue) value).getBytes() : value;
    }

    /** An object or array field, which the filter generator cannot compare. */
    private static boolean isComplex(ColumnMetadata column) {
        // Excluded fields count as complex too, so no comparison on them is ever written into the
        // server's filter.
        MongoColumn mongo = (MongoColumn) column.getMongoColumn();
        return mongo.getKind() == MongoDBColumnType.OBJECT || mongo.getKind() == MongoDBColumnType.ARRAY
                || mongo.isExcluded();
    }

    /**
     * The adapter's filter for a condition, or null when no part of it can be written; exact[0] is
     * cleared when a part is left out, so that the filter selects more rows than the condition.
     */
    private static Expression filter(ColumnRef table, SqlExpr condition, boolean[] exact) throws SQLException {
        if (condition instanceof SqlExpr.Compare) {
            SqlExpr.Compare compare = (SqlExpr.Compare) condition;
            // An unknown column throws even inside an OR, so a misspelt name fails the statement
            // rather than widening the filter.
            ColumnMetadata column = column(table, compare.column);
            // A comparison with no value, or one on an object, array or excluded field, falls
            // through to the end and clears exact.
            if (compare.value != null && !isComplex(column)) {
                return new ColumnExpression(OPERATORS.get(compare.op),
                        new com.ibm.fluidquery.mongodbcloud.adapter.query.ColumnRef(column),
                        new ColumnExpression.Value(convert(compare.value, column.getTypeCode()),
                                column.getColumn().getColumnType()));
            }
        } else if (condition instanceof SqlExpr.And) {
            // AND keeps the terms it can write and drops the rest, whose calls have already
            // cleared exact: with tags an array, a = 1 AND tags = 2 gives just a = 1, and exact
            // becomes false.
            List<Expression> terms = new ArrayList<>();
            for (SqlExpr term : ((SqlExpr.And) condition).terms) {
                Expression written = filter(table, term, exact);
                if (written != null) {
                    terms.add(written);
                }
            }
            if (!terms.isEmpty()) {
                // A single written term is returned as itself; two or more are combined in an
                // ExpressionList.
                return terms.size() == 1 ? terms.get(0) : new ExpressionList(terms.toArray(new Expression[0]));
            }
            return null;
        } else if (condition instanceof SqlExpr.Or) {
            Expression or = null;
            // OR has its own flag: the OR is written only when every branch is written fully;
            // otherwise the whole OR is dropped and the caller's exact is cleared.
            boolean[] branchExact = {true};
            for (SqlExpr term : ((SqlExpr.Or) condition).terms) {
                Expression written = filter(table, term, branchExact);
                if (written == null || !branchExact[0]) {
                    exact[0] = false;
                    return null;
                }
                // Branches are chained pairwise in statement order, so a OR b OR c becomes a
                // CompositeExpression of (a, b) and c.
                or = or == null ? written : new CompositeExpression(or, written);
            }
            return or;
        }
        // Reached for any other kind of condition and for comparisons that cannot be written.
        exact[0] = false;
        return null;
    }

    @Override
    protected ResultCursor select(SqlStatement.Select select) throws SQLException {
        // Only single-table statements run; JOIN is refused before any name is resolved.
        if (select.join != null) {
            throw SqlParser.notSupported("MongoDB tables take no JOIN: " + select.sql);
        }
        ColumnRef table = table(select.table);
        boolean[] exact = {true};
        // exact ends false whenever part of the WHERE is missing from the filter, including a
        // WHERE that yields no filter at all.
        Expression where = select.where == null ? null : filter(table, select.where, exact);
        if (select.where != null && where == null) {
            exact[0] = false;
        }
        // When server grouping is refused, the statement continues as a plain read, with the
        // grouping left to SelectCursor.
        if (select.isGrouped()) {
            ResultCursor grouped = groupOnServer(select, table, where, exact[0]);
            if (grouped != null) {
                return grouped;
            }
        }
        // The columns read: the table's for *, then those the statement names, each once.
        List<ColumnMetadata> read = new ArrayList<>();
        // For SELECT * all table columns come first, in table order; the star count below relies
        // on this.
        if (select.items.isEmpty()) {
            read.addAll(List.of(table.getColumns()));
        }
        List<SqlExpr.Column> named = new ArrayList<>();
        for (SqlStatement.Item item : select.items) {
            if (item.column != null) {
                named.add(item.column);
            }
        }
        // WHERE, GROUP BY and ORDER BY columns are read as well, so their values are present in
        // every row.
        if (select.where != null) {
            select.where.collectColumns(named);
        }
        named.addAll(select.groupBy);
        for (SqlStatement.Order order : select.orderBy) {
            named.add(order.column);
        }
        for (SqlExpr.Column reference : named) {
            // An item's alias is not a table column, so ORDER BY total for SUM(x) AS total is
            // skipped here.
            if (isItemAlias(select, reference)) {
                continue;
            }
            ColumnMetadata column = column(table, reference);
            // A column named twice, in an item and in the WHERE for example, is read only once.
            if (!read.contains(column)) {
                read.add(column);
            }
        }
        // The rows of an array's table are walked only when its generated column is read.
        for (ColumnMetadata column : table.getColumns()) {
            if (column.getColumn().isComputed() && !read.contains(column)) {
                read.add(column);
            }
        }
        if (read.isEmpty()) {
            // A query needs at least one column: when nothing is named, as in SELECT COUNT(*), the
            // first column is read.
            read.add(table.getColumn(0));
        }
        Query query = query(table, read);
        // A null where leaves the query unfiltered.
        query.setExpression(where);
        List<SqlColumn> columns = new ArrayList<>();
        for (ColumnMetadata column : read) {
            // Each read column is labelled with the table's name and the FROM alias, if there is
            // one.
            columns.add(new SqlColumn(table.getName(), alias(select), MongoDBImplConnection.info(column)));
        }
        // The number of leading columns that stand for *: all of the table's for SELECT *, none
        // otherwise.
        int star = select.items.isEmpty() ? table.getColumnCount() : 0;
        return new SelectCursor(select, columns, star, rows(query), 0);
    }

    private static boolean isItemAlias(SqlStatement.Select select, SqlExpr.Column reference) {
        for (SqlStatement.Item item : select.items) {
            // Only unqualified references can be aliases, so t.total never is one.
            if (reference.qualifier == null && item.alias != null && reference.name.matches(item.alias.text)) {
                return true;
            }
        }
        return false;
    }

    private static String alias(SqlStatement.Select select) {
        return select.table.alias == null ? null : select.table.alias.text;
    }

    private Query query(ColumnRef table, List<ColumnMetadata> columns) {
        // The catalog holds only this table; the selection's column flags, when present, are set
        // at each read column's index, and indexes past the array are skipped.
        Query query = new Query(new QueryContext(new Catalog(table), true));
        boolean[] flags = query.getSelection().getColumnFlags();
        for (ColumnMetadata column : columns) {
            query.addColumn(column);
            if (flags != null && column.getIndex() < flags.length) {
                flags[column.getIndex()] = true;
            }
        }
        return query;
    }

    /**
     * A grouped SELECT run as the server's aggregate: its WHERE, GROUP BY columns, aggregates, ORDER BY
     * and range offered to the session in turn. Null when the session does not take all of its
     * grouping, which is then done on the rows.
     */
    private ResultCursor groupOnServer(SqlStatement.Select select, ColumnRef table, Expression where, boolean exact)
            throws SQLException {
        // A partial WHERE would group rows that the condition rejects, so grouping then stays on
        // the rows; so does a statement that has no GROUP BY.
        if (!exact || select.groupBy.isEmpty()) {
            return null;
        }
        List<ColumnMetadata> keys = new ArrayList<>();
        for (SqlExpr.Column reference : select.groupBy) {
            keys.add(column(table, reference));
        }
        List<ColumnMetadata> operands = new ArrayList<>();
        List<Expression> aggregates = new ArrayList<>();
        for (SqlStatement.Item item : select.items) {
            if (item.aggregate == null) {
                // A plain item must be a GROUP BY column, so SELECT a, b ... GROUP BY a is left to
                // the rows.
                if (!keys.contains(column(table, item.column))) {
                    return null;
                }
                continue;
            }
            // COUNT is left to the rows: the server's count takes no account of NULLs. So are an AVG
            // whose fraction the operand's type cannot hold, and an aggregate of _id, the group's key.
            ColumnMetadata operand = item.column == null ? null : column(table, item.column);
            // Also refused: an aggregate of a key column, a second aggregate of the same column
            // (MIN(x) with MAX(x), for example), and an aggregate of an object, array or excluded
            // field.
            if (!AGGREGATES.containsKey(item.aggregate) || keys.contains(operand) || operands.contains(operand)
                    || isComplex(operand) || item.aggregate.equals("AVG") && operand.getTypeCode() != Types.DOUBLE
                    || ((MongoColumn) operand.getMongoColumn()).getFieldName().equals("_id")) {
                return null;
            }
            operands.add(operand);
            // Each aggregate is a ColumnDef built from the operand's field name, the aggregate's
            // kind and a reference to the operand.
            aggregates.add(new ColumnDef(((MongoColumn) operand.getMongoColumn()).getFieldName(),
                    AGGREGATES.get(item.aggregate), new com.ibm.fluidquery.mongodbcloud.adapter.query.ColumnRef(operand),
                    null));
        }
        // The query reads the keys first, then the operands in item order; the result columns
        // below follow the same order.
        List<ColumnMetadata> read = new ArrayList<>(keys);
        read.addAll(operands);
        Query query = query(table, read);
        Expression[] keyReferences = new Expression[keys.size()];
        for (int k = 0; k < keys.size(); k++) {
            keyReferences[k] = new com.ibm.fluidquery.mongodbcloud.adapter.query.ColumnRef(keys.get(k));
        }
        MongoDBSession session = session();
        // The filter, the ordering by the keys and the aggregate columns are offered in that
        // order, and && stops at the first refusal.
        boolean pushed = (where == null || session.supportsFilter(query, where))
                && session.supportsOrder(query, keyReferences)
                && (aggregates.isEmpty() || session.supportsColumns(query, aggregates.toArray(new Expression[0])));
        // From here the server filters and groups; SORTED and RANGED are added only when those are
        // sent too.
        int done = SelectCursor.FILTERED | SelectCursor.GROUPED;
        if (pushed && !select.orderBy.isEmpty()) {
            // ORDER BY is sent only when every sort column is a GROUP BY key; an alias maps to
            // null, which keys never holds, so such a sort stays with the rows.
            Object[] sorts = new Object[select.orderBy.size()];
            for (int o = 0; o < sorts.length; o++) {
                SqlStatement.Order order = select.orderBy.get(o);
                ColumnMetadata column = isItemAlias(select, order.column) ? null : column(table, order.column);
                if (!keys.contains(column)) {
                    sorts = null;
                    break;
                }
                // Each sort refers to its key by the key's index in the model's table.
                sorts[o] = new SortItem(new SqlExpression[] {
                    new com.ibm.fluidquery.mongodbcloud.sql.ColumnExpression(column.getIndex())}, order.descending);
            }
            // If the session refuses the ORDER function, grouping stays on the server and the
            // sorting is left to the rows.
            if (sorts != null && session.supportsFunction(query, new FunctionDescriptor("ORDER", sorts))) {
                done |= SelectCursor.SORTED;
            }
        }
        // A query left without a tag is treated as not sent, and the whole grouping then falls
        // back to the rows.
        if (!pushed || query.getTag() == null) {
            return null;
        }
        // A range is sent only when the server's order is the final one, because it sorted or
        // there is no ORDER BY; otherwise a LIMIT would cut rows before they were sorted.
        if ((done & SelectCursor.SORTED) != 0 || select.orderBy.isEmpty()) {
            if (select.limit >= 0 || select.offset > 0) {
                // The session takes the end of the range as a count of rows.
                session.applyRange(query, (int) select.offset,
                        select.limit < 0 ? Integer.MAX_VALUE : (int) Math.min(select.limit, Integer.MAX_VALUE));
            }
            // RANGED is also set when there is no LIMIT or OFFSET, since there is then no range to
            // apply.
            done |= SelectCursor.RANGED;
        }
        List<SqlColumn> columns = new ArrayList<>();
        // Keys first, then one column per aggregate, matching the order in which the query reads
        // them.
        for (ColumnMetadata key : keys) {
            columns.add(new SqlColumn(table.getName(), alias(select), MongoDBImplConnection.info(key)));
        }
        for (int a = 0; a < operands.size(); a++) {
            String aggregate = null;
            for (SqlStatement.Item item : select.items) {
                // The operands are distinct, so exactly one aggregate item names each of them.
                if (item.aggregate != null && column(table, item.column) == operands.get(a)) {
                    aggregate = item.aggregate;
                }
            }
            columns.add(new SqlColumn(table.getName(), alias(select), MongoDBImplConnection.info(operands.get(a)),
                    aggregate));
        }
        // The star count is 0, since a grouped result has no * columns.
        return new SelectCursor(select, columns, 0, rows(query), done);
    }

    /** The rows of a query, read through the session's cursor. */
    private RowSource rows(Query query) throws SQLException {
        com.ibm.fluidquery.mongodbcloud.adapter.ResultCursor cursor;
        try {
            // The cursor is opened here, so an error from the session surfaces in select or
            // groupOnServer rather than at the first next.
            cursor = session().openCursor(query, 0, false);
        } catch (SqlException e) {
            throw MongoDBImplConnection.wrap(e);
        }
        // Every engine error from the cursor is wrapped, so callers only ever see SQLException.
        return new RowSource() {
            @Override
            public boolean next() throws SQLException {
                try {
                    return cursor.next();
                } catch (SqlException e) {
                    throw MongoDBImplConnection.wrap(e);
                }
            }

            @Override
            public Object getObject(int column) throws SQLException {
                try {
                    // Each value is converted by toJdbc as it is read; column is passed to the
                    // session's getParameter unchanged.
                    return toJdbc(cursor.getParameter(column));
                } catch (SqlException e) {
                    throw MongoDBImplConnection.wrap(e);
                }
            }

            @Override
            public void close() throws SQLException {
                try {
                    cursor.close();
                } catch (SqlException e) {
                    throw MongoDBImplConnection.wrap(e);
                }
            }
        };
    }

    @Override
    protected long insert(SqlStatement.Insert insert) throws SQLException {
        ColumnRef table = table(insert.table);
        // Without a column list, every table column in table order; with one, each name is
        // resolved and an unknown name throws.
        ColumnMetadata[] columns = insert.columns.isEmpty() ? table.getColumns() : new ColumnMetadata[insert.columns.size()];
        for (int c = 0; c < insert.columns.size(); c++) {
            columns[c] = column(table, insert.columns.get(c));
        }
        Object[][] rows = new Object[insert.rows.size()][];
        for (int r = 0; r < rows.length; r++) {
            List<Object> values = insert.rows.get(r);
            // Each VALUES row must match the column count, so INSERT INTO t (a, b) VALUES (1) is
            // refused before anything is sent.
            if (values.size() != columns.length) {
                throw new SQLException("INSERT has " + values.size() + " values for " + columns.length + " columns",
                        "21S01");
            }
            rows[r] = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                // Every literal is converted to its column's type first, so one bad value refuses
                // the whole INSERT.
                rows[r][c] = convert(values.get(c), columns[c].getTypeCode());
            }
        }
        // All rows go in one batch of kind 1, and the count returned is the one the session
        // reports.
        return session().executeUpdate(new BatchRequest(1, table, columns, rows, null, null, null));
    }

    /**
     * UPDATE (with the columns and values to set) or DELETE: the keys of the rows the condition
     * selects are read first, then those rows are written by their keys.
     */
    private long modify(SqlStatement.Table name, SqlExpr where, List<SqlName> set, List<Object> values)
            throws SQLException {
        ColumnRef table = table(name);
        List<ColumnMetadata> keys = new ArrayList<>();
        // The model's key columns identify rows; when there are none, the column _ID is used, and
        // its absence throws.
        for (ColumnMetadata column : table.getColumns()) {
            if (column.getColumn().isKeyColumn()) {
                keys.add(column);
            }
        }
        if (keys.isEmpty()) {
            keys.add(column(table, new SqlName("_ID", false)));
        }
        // The key-only SELECT goes through select, so table resolution and WHERE handling are the
        // same as for a query.
        SqlStatement.Select select = new SqlStatement.Select();
        select.table = name;
        select.where = where;
        for (ColumnMetadata key : keys) {
            select.items.add(new SqlStatement.Item(new SqlExpr.Column(null, new SqlName(key.getName(), true)), null));
        }
        List<Object[]> selected = new ArrayList<>();
        ResultCursor rows = select(select);
        while (rows.next()) {
            // Each row holds the keys, then room for the SET values: with key _id and SET a, b, a
            // row is [_id, a, b].
            Object[] row = new Object[keys.size() + (set == null ? 0 : set.size())];
            for (int k = 0; k < keys.size(); k++) {
                row[k] = rows.getObject(k + 1);
            }
            selected.add(row);
        }
        // When nothing matched, no batch is sent and the count is 0.
        rows.close();
        if (selected.isEmpty()) {
            return 0;
        }
        List<ColumnMetadata> columns = new ArrayList<>(keys);
        int[] updateColumns = null;
        if (set != null) {
            updateColumns = new int[set.size()];
            for (int c = 0; c < set.size(); c++) {
                ColumnMetadata column = column(table, set.get(c));
                columns.add(column);
                // Update indexes point past the keys: with one key, SET a, b gives indexes 1 and
                // 2.
                updateColumns[c] = keys.size() + c;
                // A SET value is a literal converted once and copied into every selected row; it
                // is never evaluated per row.
                Object value = convert(values.get(c), column.getTypeCode());
                for (Object[] row : selected) {
                    row[keys.size() + c] = value;
                }
            }
        }
        // Kind 2 with no update columns for DELETE, kind 3 with them for UPDATE.
        return session().executeUpdate(new BatchRequest(set == null ? 2 : 3, table,
                columns.toArray(new ColumnMetadata[0]), selected.toArray(new Object[0][]), null, updateColumns, null));
    }

    /** CALL of one of the adapter's procedures, its arguments converted to the types of its parameters. */
    @Override
    protected ResultCursor call(SqlStatement.Call call) throws SQLException {
        for (ParameterDescriptor procedure : MongoDBImplConnection.PROCEDURES) {
            // The first entry of PROCEDURES whose name matches runs; the rest are not tried.
            if (!call.name.matches(procedure.getName())) {
                continue;
            }
            ParameterSpec[] parameters = procedure.getParameters();
            // The argument count must match exactly, so ENABLE_STATS needs one and GET_STATS none.
            if (parameters.length != call.arguments.size()) {
                throw new SQLException(procedure.getName() + " takes " + parameters.length + " arguments", "07001");
            }
            Object[] arguments = new Object[parameters.length];
            for (int p = 0; p < parameters.length; p++) {
                // In CALL ENABLE_STATS(1), the 1 becomes Boolean true through convert's BOOLEAN
                // case.
                arguments[p] = convert(call.arguments.get(p), parameters[p].typeCode);
            }
            // The session receives a descriptor holding only the name, with the converted
            // arguments passed separately.
            ResultRows rows = session().executeProcedure(new ParameterDescriptor(procedure.getName(), null), null,
                    arguments);
            String[] names = new String[rows.getColumnCount()];
            for (int c = 0; c < names.length; c++) {
                names[c] = rows.getColumnName(c);
            }
            List<Object[]> values = new ArrayList<>();
            // All result rows are read into memory, and the session's rows are closed before the
            // cursor is returned.
            while (rows.next()) {
                Object[] row = new Object[names.length];
                for (int c = 0; c < names.length; c++) {
                    row[c] = rows.getValue(c);
                }
                values.add(row);
            }
            rows.close();
            // The rows are returned through ListCursor.ofText with the column names the procedure
            // reported.
            return ListCursor.ofText(names, values);
        }
        // Reached when no procedure's name matches.
        throw new SQLException("Procedure not found: " + call.name, "42000");
    }
}
