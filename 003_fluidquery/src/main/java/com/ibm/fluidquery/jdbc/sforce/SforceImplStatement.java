/*
 * Runs SQL against Salesforce through the adapter, for statements the shared SqlImplStatement
 * parses. Names are resolved in the connection's loaded schema, and a JOIN is accepted only along
 * a reference from the FROM table to its parent's key. SELECT becomes a QueryDescriptor whose rows
 * come back through rows(). INSERT and UPSERT build batch rows directly, while UPDATE and DELETE
 * first run ids(), a SELECT of the key column, and batch on those Ids. run() turns per-row
 * refusals into chained SQLExceptions, and ddl() reloads the changed objects into the connection's
 * schema.
 */
package com.ibm.fluidquery.jdbc.sforce;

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
import com.ibm.fluidquery.sforcecloud.adapter.AdapterBase2;
import com.ibm.fluidquery.sforcecloud.adapter.AdapterConnection;
import com.ibm.fluidquery.sforcecloud.adapter.AdapterResult;
import com.ibm.fluidquery.sforcecloud.adapter.BatchRequest;
import com.ibm.fluidquery.sforcecloud.adapter.BatchState;
import com.ibm.fluidquery.sforcecloud.adapter.CallBudget;
import com.ibm.fluidquery.sforcecloud.adapter.Cursor;
import com.ibm.fluidquery.sforcecloud.adapter.QueryResult;
import com.ibm.fluidquery.sforcecloud.adapter.RowError;
import com.ibm.fluidquery.sforcecloud.adapter.TypeSpec;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ArgumentMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataColumnList;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ReferenceMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.TableMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.query.AndCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.ColumnExpression;
import com.ibm.fluidquery.sforcecloud.adapter.query.ComparisonCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.FromNode;
import com.ibm.fluidquery.sforcecloud.adapter.query.InCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.IsNotNullCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.IsNullCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.NotCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.OrCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.ParameterExpression;
import com.ibm.fluidquery.sforcecloud.adapter.query.QueryCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.QueryDescriptor;
import com.ibm.fluidquery.sforcecloud.adapter.query.ReferenceCondition;
import com.ibm.fluidquery.sforcecloud.adapter.sforce.ResultTable;
import com.ibm.fluidquery.sforcecloud.sql.SqlTokenizer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A statement of the Salesforce driver: the SQL is parsed by the shared layer, its names resolved in
 * the schema, and it runs through the adapter: a SELECT as a query descriptor, with a parent table of
 * a JOIN as its FROM node; INSERT, UPSERT, UPDATE and DELETE as batch requests, the last two on the Ids
 * of the rows they first select; CALL of a test procedure or report; CREATE, ALTER and DROP TABLE through
 * the metadata operations.
 */
public class SforceImplStatement extends SqlImplStatement {

    /**
     * Maps each SQL comparison operator to the adapter's code; an operator missing here gives a
     * null code in condition().
     */
    private static final Map<String, Integer> OPERATORS = Map.of("=", QueryCondition.EQUAL, ">=",
            QueryCondition.GREATER_OR_EQUAL, ">", QueryCondition.GREATER, "<", QueryCondition.LESS, "<=",
            QueryCondition.LESS_OR_EQUAL, "<>", QueryCondition.NOT_EQUAL);

    private final SforceImplConnection connection;

    /** The batch ids of this statement's requests. */
    private int batches;

    SforceImplStatement(SforceImplConnection connection) {
        this.connection = connection;
    }

    /** Runs a statement on a new call budget of the connection's limit. */
    @Override
    public boolean execute(String sql) throws SQLException {
        // Each execute gets a fresh budget, so calls spent by one statement never count against
        // the next.
        connection.adapterContext.setCallBudget(new CallBudget(connection.callLimit, connection.callBehavior));
        return super.execute(sql);
    }

    @Override
    protected SQLException engineError(RuntimeException e) {
        // Runtime failures of the adapter propagate as they are instead of being wrapped.
        throw e;
    }

    /** The table a statement names, in the schema of the connection. */
    TableMetadata table(SqlStatement.Table name) throws SQLException {
        // The schema may be left out or must match the connection's single schema; the first table
        // whose name matches wins.
        if (name.schema == null || name.schema.matches(connection.metadata.getSchema())) {
            for (int t = 0; t < connection.schema().getTableCount(); t++) {
                if (name.name.matches(connection.schema().getTable(t).getTableName())) {
                    return connection.schema().getTable(t);
                }
            }
        }
        // noTable builds the exception that is thrown when no table matches.
        throw SqlParser.noTable(name);
    }

    static ColumnMetadata column(TableMetadata table, SqlName name) throws SQLException {
        for (int c = 0; c < table.getColumnCount(); c++) {
            // Returns the first column whose name matches.
            if (name.matches(table.getColumn(c).getName())) {
                return table.getColumn(c);
            }
        }
        throw SqlParser.noColumn(name);
    }

    private ColumnMetadata key(TableMetadata table) throws SQLException {
        // The key column is whatever name the metadata adapter gives, looked up like any other
        // column.
        return column(table, new SqlName(connection.metadata.getKeyColumnName(), false));
    }

    /** The tables of a SELECT: its FROM table and the parent table of its JOIN, as the statement names them. */
    private static final class Sources {

        TableMetadata table;

        String alias;

        TableMetadata parent;

        String parentAlias;

        ReferenceMetadata reference;

        /** Whether a column reference is to the parent table. */
        boolean isParent(SqlExpr.Column column) {
            // Only a qualified column can belong to the parent, and a qualifier that also matches
            // the FROM table or its alias keeps the column on the FROM table. So with no JOIN, or
            // with unqualified names, every column resolves to the FROM table.
            return parent != null && column.qualifier != null && (column.qualifier.matches(parent.getTableName())
                    || parentAlias != null && column.qualifier.matches(parentAlias))
                    && !(column.qualifier.matches(table.getTableName()) || alias != null && column.qualifier.matches(alias));
        }

        ColumnMetadata column(SqlExpr.Column column) throws SQLException {
            return SforceImplStatement.column(isParent(column) ? parent : table, column.name);
        }
    }

    /** The tables of a SELECT; a JOIN must follow a reference of the FROM table to its parent's key. */
    private Sources sources(SqlStatement.Select select) throws SQLException {
        Sources sources = new Sources();
        sources.table = table(select.table);
        sources.alias = select.table.alias == null ? null : select.table.alias.text;
        if (select.join != null) {
            sources.parent = table(select.join.table);
            sources.parentAlias = select.join.table.alias == null ? null : select.join.table.alias.text;
            // Either side of ON may name the parent. For ON c.ref = p.key, child is c.ref and
            // parentKey is p.key, whichever order they are written in.
            SqlExpr.Column child = sources.isParent(select.join.left) ? select.join.right : select.join.left;
            SqlExpr.Column parentKey = child == select.join.left ? select.join.right : select.join.left;
            ColumnMetadata foreignKey = sources.column(child);
            for (int r = 0; r < sources.table.getReferences().size(); r++) {
                ReferenceMetadata reference = sources.table.getReferences().get(r);
                // Compares by identity, so both columns must be the very metadata objects of the
                // schema. If several references match, the last one found is kept.
                if (reference.getColumn() == foreignKey && reference.getParentTable() == sources.parent
                        && sources.isParent(parentKey) && sources.column(parentKey) == key(sources.parent)) {
                    sources.reference = reference;
                }
            }
            if (sources.reference == null) {
                throw SqlParser.notSupported("A JOIN must follow a reference to the key of its parent: " + select.sql);
            }
        }
        return sources;
    }

    /** The adapter's condition for a WHERE clause, on the columns of the FROM table and its parent. */
    private QueryCondition condition(Sources sources, SqlExpr expr) throws SQLException {
        // AND and OR are converted term by term, in order, into one adapter condition of the same
        // kind.
        if (expr instanceof SqlExpr.And || expr instanceof SqlExpr.Or) {
            List<SqlExpr> terms = ((SqlExpr.Junction) expr).terms;
            QueryCondition[] conditions = new QueryCondition[terms.size()];
            for (int t = 0; t < conditions.length; t++) {
                conditions[t] = condition(sources, terms.get(t));
            }
            return expr instanceof SqlExpr.And ? new AndCondition(conditions) : new OrCondition(conditions);
        }
        if (expr instanceof SqlExpr.Not) {
            return new NotCondition(condition(sources, ((SqlExpr.Not) expr).term));
        }
        // Every other expression is a term on one column; a parent column is wrapped in the
        // reference, so the adapter reaches it through the JOIN.
        SqlExpr.Column column = ((SqlExpr.Term) expr).column;
        QueryCondition operand = new ColumnExpression(sources.column(column));
        if (sources.isParent(column)) {
            operand = new ReferenceCondition(sources.reference, operand);
        }
        if (expr instanceof SqlExpr.Compare) {
            SqlExpr.Compare compare = (SqlExpr.Compare) expr;
            return new ComparisonCondition(OPERATORS.get(compare.op), operand, compare.value);
        }
        if (expr instanceof SqlExpr.Like) {
            return new ComparisonCondition(QueryCondition.LIKE, operand, ((SqlExpr.Like) expr).pattern);
        }
        if (expr instanceof SqlExpr.In) {
            return new InCondition(operand, ((SqlExpr.In) expr).values.toArray());
        }
        // An expression of no type tested above must be IS NULL or IS NOT NULL.
        return ((SqlExpr.IsNull) expr).not ? new IsNotNullCondition(operand) : new IsNullCondition(operand);
    }

    @Override
    protected ResultCursor select(SqlStatement.Select select) throws SQLException {
        // limit is negative when none is given, so any LIMIT, even 0, is refused.
        if (select.isGrouped() || select.limit >= 0 || select.offset > 0 || select.orderBy.size() > 1) {
            throw SqlParser.notSupported("SOQL takes no aggregate, GROUP BY, LIMIT, OFFSET or second ORDER BY column: "
                    + select.sql);
        }
        Sources sources = sources(select);
        QueryDescriptor query = new QueryDescriptor(sources.table);
        // The parent's FromNode follows the reference found in sources().
        FromNode parent = sources.parent == null ? null : new FromNode(sources.reference.getReference(), sources.parent);
        List<ColumnMetadata> columns = new ArrayList<>();
        List<ColumnMetadata> parentColumns = new ArrayList<>();
        // With no select list, only the FROM table's columns are read, none of the parent's.
        if (select.items.isEmpty()) {
            for (int c = 0; c < sources.table.getColumnCount(); c++) {
                columns.add(sources.table.getColumn(c));
            }
        }
        for (SqlStatement.Item item : select.items) {
            // Each column is added once, even when the select list names it twice.
            List<ColumnMetadata> list = sources.isParent(item.column) ? parentColumns : columns;
            ColumnMetadata column = sources.column(item.column);
            if (!list.contains(column)) {
                list.add(column);
            }
        }
        SqlExpr where = select.where;
        // Only a lone IN, or an = comparison, on a query without a JOIN takes the key path.
        boolean keyed = parent == null && (where instanceof SqlExpr.In || where instanceof SqlExpr.Compare
                && "=".equals(((SqlExpr.Compare) where).op));
        if (keyed) {
            // The key paths neither test nor sort their rows (an unknown Id gives a row of nulls), so
            // the rows are tested and sorted here, with the columns that takes.
            List<SqlExpr.Column> used = new ArrayList<>(List.of(((SqlExpr.Term) where).column));
            for (SqlStatement.Order order : select.orderBy) {
                used.add(order.column);
            }
            for (SqlExpr.Column reference : used) {
                if (!columns.contains(sources.column(reference))) {
                    columns.add(sources.column(reference));
                }
            }
        }
        for (ColumnMetadata column : columns) {
            query.addColumn(column);
        }
        for (ColumnMetadata column : parentColumns) {
            parent.addColumn(column);
        }
        // The parent node is added after its own columns are set.
        if (parent != null) {
            query.addFromNode(parent);
        }
        if (keyed) {
            // Keys bound as a set: read by retrieve on the key column, else in batches of IN lists.
            SqlExpr.Term term = (SqlExpr.Term) where;
            // The bound column is the one WHERE names; an = gives one value, an IN all of its
            // values.
            ParameterExpression keys = new ParameterExpression(new ColumnExpression(sources.column(term.column)));
            keys.setValues(term instanceof SqlExpr.In ? ((SqlExpr.In) term).values.toArray()
                    : new Object[] {((SqlExpr.Compare) term).value});
            query.setCondition(keys);
        } else if (where != null) {
            query.setCondition(condition(sources, where));
        }
        if (!select.orderBy.isEmpty()) {
            SqlStatement.Order order = select.orderBy.get(0);
            // Only the first ORDER BY column exists, because a second one was refused above.
            if (sources.isParent(order.column)) {
                throw SqlParser.notSupported("SOQL orders by a column of the FROM table only: " + select.sql);
            }
            query.setOrderBy(new QueryDescriptor.OrderBy(new ColumnExpression(sources.column(order.column)),
                    order.descending));
        }
        List<SqlColumn> described = new ArrayList<>();
        for (ColumnMetadata column : columns) {
            // The descriptions follow the same order as the row values: FROM table columns first,
            // then the parent's.
            described.add(new SqlColumn(sources.table.getTableName(), sources.alias, connection.info(column)));
        }
        for (ColumnMetadata column : parentColumns) {
            described.add(new SqlColumn(sources.parent.getTableName(), sources.parentAlias, connection.info(column)));
        }
        return new SelectCursor(select, described, columns.size(), rows(query, columns.size()),
                keyed ? 0 : SelectCursor.FILTERED | SelectCursor.SORTED);
    }

    /** The rows of a query, its own columns first, then those of its parent table. */
    private RowSource rows(QueryDescriptor query, int own) throws SQLException {
        // The query runs here, before any row is asked for.
        Cursor cursor = connection.adapter.executeQuery(query, 0, false);
        return new RowSource() {
            @Override
            public boolean next() throws SQLException {
                // The adapter returns either of two cursor kinds, and each call here picks the
                // matching method.
                return cursor instanceof com.ibm.fluidquery.sforcecloud.adapter.RowSource
                        ? ((com.ibm.fluidquery.sforcecloud.adapter.RowSource) cursor).next()
                        : ((QueryResult) cursor).advance();
            }

            @Override
            public Object getObject(int column) throws SQLException {
                if (column >= own) {
                    // Columns from own onward are the parent's, read from the first nested result.
                    // With own 3, column 4 is the parent's column 1.
                    return ((QueryResult) cursor).getNestedResult(0).getValue(column - own);
                }
                return cursor instanceof com.ibm.fluidquery.sforcecloud.adapter.RowSource
                        ? ((com.ibm.fluidquery.sforcecloud.adapter.RowSource) cursor).getValue(column)
                        : ((QueryResult) cursor).getValue(column);
            }

            @Override
            public void close() throws SQLException {
                cursor.close();
            }
        };
    }

    /** Runs a batch request; a row the server refused is an SQLException. */
    private long run(BatchRequest request) throws SQLException {
        long count = connection.adapter.executeBatch(request);
        List<RowError> errors = request.getErrors();
        if (!errors.isEmpty()) {
            SQLException first = null;
            for (RowError error : errors) {
                // Row numbers count from 1 here, so adapter row 0 is shown as Row 1.
                SQLException e = new SQLException("Row " + (error.getRow() + 1) + ": " + error.getMessage(),
                        error.getSqlState(), error.getErrorCode());
                if (first == null) {
                    first = e;
                } else {
                    // Later errors are chained behind the first, which carries the state of the
                    // first refused row.
                    first.setNextException(e);
                }
            }
            throw first;
        }
        return count;
    }

    /**
     * INSERT, or UPSERT keyed on the external-id column among those listed: the rows of values, with
     * the key column last, where the adapter writes the new Ids.
     */
    private long write(SqlStatement.Insert insert, int operation) throws SQLException {
        TableMetadata table = table(insert.table);
        ColumnMetadata key = key(table);
        List<ColumnMetadata> columns = new ArrayList<>();
        // With no column list, every column but the key is written.
        if (insert.columns.isEmpty()) {
            for (int c = 0; c < table.getColumnCount(); c++) {
                if (table.getColumn(c) != key) {
                    columns.add(table.getColumn(c));
                }
            }
        }
        for (SqlName name : insert.columns) {
            columns.add(column(table, name));
        }
        int given = columns.size();
        int keyIndex = columns.indexOf(key);
        if (keyIndex < 0) {
            // When the key is not listed, it is appended after the given columns, and its slot
            // stays null in every row for the adapter to fill with the new Id. For INSERT INTO t
            // (a, b) VALUES (1, 2), (3, 4), columns are a, b, key and each row is [1, 2, null].
            keyIndex = given;
            columns.add(key);
        }
        Object[][] rows = new Object[insert.rows.size()][columns.size()];
        for (int r = 0; r < rows.length; r++) {
            List<Object> values = insert.rows.get(r);
            if (values.size() != given) {
                // 21S01 is the standard state for a value list that does not match the column
                // count.
                throw new SQLException("INSERT has " + values.size() + " values for " + given + " columns", "21S01");
            }
            for (int c = 0; c < values.size(); c++) {
                // Each value is converted to its column's value source before it is sent.
                rows[r][c] = QueryCondition.convert(values.get(c), columns.get(c).getValueSource());
            }
        }
        BatchRequest request = new BatchRequest(++batches, operation, 0, table, columns.toArray(new ColumnMetadata[0]),
                rows);
        request.keyIndices = new int[] {keyIndex};
        if (operation == 4) {
            for (ColumnMetadata column : columns) {
                // If several listed columns are external ids, the last one is used.
                if (column.getColumnInfo().isExternalId()) {
                    request.externalIdColumn = column;
                }
            }
            if (request.externalIdColumn == null) {
                throw new SQLException("UPSERT needs the external id column of " + table.getTableName(), "42000");
            }
        }
        return run(request);
    }

    @Override
    protected long insert(SqlStatement.Insert insert) throws SQLException {
        // Operation 1 is used for INSERT; UPSERT passes 4.
        return write(insert, 1);
    }

    @Override
    protected long upsert(SqlStatement.Insert upsert) throws SQLException {
        return write(upsert, 4);
    }

    /** The Ids of the rows of a table that a WHERE clause selects. */
    private List<Object> ids(SqlStatement.Table table, SqlExpr where, ColumnMetadata key) throws SQLException {
        // Builds a SELECT of the key column under the statement's WHERE, so UPDATE and DELETE
        // select rows exactly as a query would, keyed path included. A null WHERE selects every
        // row.
        SqlStatement.Select select = new SqlStatement.Select();
        select.table = table;
        select.where = where;
        select.items.add(new SqlStatement.Item(new SqlExpr.Column(null, new SqlName(key.getName(), true)), null));
        List<Object> ids = new ArrayList<>();
        ResultCursor rows = select(select);
        while (rows.next()) {
            ids.add(rows.getObject(1));
        }
        rows.close();
        return ids;
    }

    @Override
    protected long update(SqlStatement.Update update) throws SQLException {
        TableMetadata table = table(update.table);
        ColumnMetadata key = key(table);
        // Slot 0 holds the key; the SET columns follow in order.
        ColumnMetadata[] columns = new ColumnMetadata[update.columns.size() + 1];
        columns[0] = key;
        Object[] values = new Object[columns.length];
        for (int c = 1; c < columns.length; c++) {
            columns[c] = column(table, update.columns.get(c - 1));
            // SET values are converted once, before any Id is read.
            values[c] = QueryCondition.convert(update.values.get(c - 1), columns[c].getValueSource());
        }
        List<Object> ids = ids(update.table, update.where, key);
        Object[][] rows = new Object[ids.size()][];
        for (int r = 0; r < rows.length; r++) {
            // Each row copies the SET values and puts its own Id in slot 0: SET a = 1 on three Ids
            // gives [id1, 1], [id2, 1], [id3, 1].
            rows[r] = values.clone();
            rows[r][0] = ids.get(r);
        }
        BatchRequest request = new BatchRequest(++batches, 3, 0, table, columns, rows);
        request.keyIndices = new int[] {0};
        // With no rows selected, the adapter is never called and 0 is returned, though a batch
        // number is used up.
        return rows.length == 0 ? 0 : run(request);
    }

    @Override
    protected long delete(SqlStatement.Delete delete) throws SQLException {
        TableMetadata table = table(delete.table);
        ColumnMetadata key = key(table);
        List<Object> ids = ids(delete.table, delete.where, key);
        Object[][] rows = new Object[ids.size()][];
        for (int r = 0; r < rows.length; r++) {
            rows[r] = new Object[] {ids.get(r)};
        }
        // A delete row is just the Id of one selected row.
        BatchRequest request = new BatchRequest(++batches, 2, 1, table, new ColumnMetadata[] {key}, rows);
        request.keyIndices = new int[] {0};
        return rows.length == 0 ? 0 : run(request);
    }

    /**
     * CALL of a test procedure or a report, its arguments converted to their types (the trailing ones
     * left out are null); the rows of its result table or cursor.
     */
    @Override
    protected ResultCursor call(SqlStatement.Call call) throws SQLException {
        for (MetadataColumnList procedure : connection.procedures(null)) {
            // The first procedure whose name matches is called, and no other.
            if (!call.name.matches(procedure.getName())) {
                continue;
            }
            ArgumentMetadata[] arguments = connection.arguments(procedure);
            if (call.arguments.size() > arguments.length) {
                // 07001 is the state for a wrong number of arguments; fewer than declared leaves
                // the rest null.
                throw new SQLException(procedure.getName() + " takes " + arguments.length + " arguments", "07001");
            }
            Object[] values = new Object[arguments.length];
            for (int a = 0; a < call.arguments.size(); a++) {
                values[a] = QueryCondition.convert(call.arguments.get(a), arguments[a].getSqlType());
            }
            AdapterResult result = connection.adapter.callProcedure(procedure, arguments, values);
            // The result must also be a BatchState, which supplies the column names.
            BatchState columns = (BatchState) result;
            int count = result instanceof ResultTable ? ((ResultTable) result).getColumnCount()
                    : ((QueryResult) result).getColumnCount();
            String[] names = new String[count];
            for (int c = 0; c < count; c++) {
                names[c] = columns.getColumnName(c);
            }
            List<Object[]> rows = new ArrayList<>();
            // All rows are buffered before the result closes, so the returned cursor needs no
            // adapter afterwards.
            while (result instanceof ResultTable ? ((ResultTable) result).next() : ((QueryResult) result).advance()) {
                Object[] row = new Object[count];
                for (int c = 0; c < count; c++) {
                    row[c] = result instanceof ResultTable ? ((ResultTable) result).getValue(c)
                            : ((QueryResult) result).getValue(c);
                }
                rows.add(row);
            }
            result.close();
            return ListCursor.ofText(names, rows);
        }
        throw new SQLException("Procedure not found: " + call.name, "42000");
    }

    /**
     * CREATE TABLE as a custom object with its fields, ALTER TABLE ADD and DROP COLUMN as a custom
     * field, DROP TABLE [CASCADE] of a custom object (and its custom children); the describe cache of
     * the objects changed is then read again.
     */
    @Override
    protected long ddl(SqlStatement.Ddl ddl) throws SQLException {
        AdapterConnection adapter = connection.adapter;
        HashMap<String, Integer> changed;
        if (ddl.kind == SqlStatement.Ddl.CREATE) {
            AdapterBase2 object = connection.factory.createTableAdapter(connection.context);
            object.setObjectName(ddl.table.name.text);
            // The column definitions are wrapped in parentheses so the table adapter can parse
            // them as a list.
            object.parseColumns(adapter, new SqlTokenizer("(" + ddl.columns + ")"));
            changed = adapter.createObject(object);
        } else {
            TableMetadata table = table(ddl.table);
            if (ddl.kind == SqlStatement.Ddl.ADD_COLUMN) {
                SqlTokenizer columns = new SqlTokenizer(ddl.columns);
                TypeSpec field = connection.factory.createTypeSpec();
                // The first name is the new field's name, and the rest of the tokens define its
                // type.
                field.parseColumnDefinition(adapter, table, columns.nextName(), columns);
                // The new field is placed after the table's current columns.
                changed = adapter.addField(table, field, table.getColumnCount());
            } else if (ddl.kind == SqlStatement.Ddl.DROP_COLUMN) {
                // For DROP COLUMN, columns holds just the column's name.
                changed = adapter.dropField(column(table, new SqlName(ddl.columns, false)));
            } else {
                changed = adapter.dropObject(table, ddl.cascade);
            }
        }
        // Only the objects the operation reports as changed are fetched into the cache again and
        // reloaded.
        connection.loadSchema(false, changed);
        return 0;
    }
}
