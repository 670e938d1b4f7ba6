/*
 * Runs SQL for driver parts that share this parser. execute parses the text, hands each kind of
 * statement to the matching abstract method, and keeps either the returned cursor or the update
 * count for the getters. Runtime exceptions from a part become SQLExceptions through engineError.
 * The state is reset on each execute, so the getters always describe the last statement, and close
 * closes its cursor.
 */
package com.ibm.fluidquery.jdbc.base.sql;

import com.ibm.fluidquery.jdbc.base.BaseImplStatement;
import com.ibm.fluidquery.jdbc.base.ResultCursor;

import java.sql.SQLException;

/**
 * The impl statement of a part on the shared SQL layer: the SQL is parsed here and each kind of
 * statement handed to the part, which runs it on its adapter.
 */
public abstract class SqlImplStatement extends BaseImplStatement {

    private ResultCursor result;

    private long updateCount = -1;

    @Override
    public boolean execute(String sql) throws SQLException {
        // The state is reset first, so a statement that fails leaves no result or count from an
        // earlier one.
        result = null;
        updateCount = -1;
        // Parse errors are thrown outside the try block and never pass through engineError.
        SqlStatement statement = SqlParser.parse(sql);
        try {
            if (statement instanceof SqlStatement.Select) {
                result = select((SqlStatement.Select) statement);
            } else if (statement instanceof SqlStatement.Call) {
                result = call((SqlStatement.Call) statement);
            } else if (statement instanceof SqlStatement.Insert) {
                SqlStatement.Insert insert = (SqlStatement.Insert) statement;
                // UPSERT INTO is parsed as an Insert with its upsert flag set. It reaches upsert
                // only when a part overrides that method.
                updateCount = insert.upsert ? upsert(insert) : insert(insert);
            } else if (statement instanceof SqlStatement.Update) {
                updateCount = update((SqlStatement.Update) statement);
            } else if (statement instanceof SqlStatement.Delete) {
                updateCount = delete((SqlStatement.Delete) statement);
            } else {
                // Any statement that is not one of the kinds above is taken as DDL, so a new
                // statement kind would arrive here as a cast failure.
                updateCount = ddl((SqlStatement.Ddl) statement);
            }
        } catch (RuntimeException e) {
            throw engineError(e);
        }
        // The return value is true only for SELECT and CALL, which leave a cursor. The other kinds
        // return false, with the count in getUpdateCount.
        return result != null;
    }

    /** The part's engine error as an SQLException with its state and code; any other exception is thrown as it is. */
    protected abstract SQLException engineError(RuntimeException e);

    protected abstract ResultCursor select(SqlStatement.Select select) throws SQLException;

    protected abstract long insert(SqlStatement.Insert insert) throws SQLException;

    protected abstract long update(SqlStatement.Update update) throws SQLException;

    protected abstract long delete(SqlStatement.Delete delete) throws SQLException;

    protected abstract ResultCursor call(SqlStatement.Call call) throws SQLException;

    /** UPSERT INTO, which a part takes only when its adapter has an upsert. */
    protected long upsert(SqlStatement.Insert upsert) throws SQLException {
        throw SqlParser.notSupported("This driver takes no UPSERT: " + upsert.sql);
    }

    /** CREATE, ALTER or DROP TABLE, which a part takes only when its adapter has DDL. */
    protected long ddl(SqlStatement.Ddl ddl) throws SQLException {
        throw SqlParser.notSupported("This driver takes no DDL: " + ddl.sql);
    }

    @Override
    public ResultCursor getResultCursor() {
        return result;
    }

    @Override
    public long getUpdateCount() {
        // The count is -1 when the last statement produced a cursor, as JDBC expects when there is
        // no update count.
        return updateCount;
    }

    @Override
    public void close() throws SQLException {
        // Only the cursor is closed, and closing it also closes the source rows behind it.
        if (result != null) {
            result.close();
        }
    }
}
