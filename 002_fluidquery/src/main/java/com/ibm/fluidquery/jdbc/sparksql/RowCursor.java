package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksql.network.SocketConnection;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseCursor;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnList;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseConnectionContext;
import com.ibm.fluidquery.jdbc.sparksqlbase.RecordBody;
import com.ibm.fluidquery.jdbc.sparksqlbase.RecordHeader;
import com.ibm.fluidquery.jdbc.sparksqlbase.ResultState;
import com.ibm.fluidquery.jdbc.sparksqlbase.RowSet;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Generalized cursor for SparkSQL result rows. This cursor is used for a
 * general SQL statement that returns rows.
 */
public class RowCursor extends BaseCursor
{
    private static String footprint = "$Revision: #6 $";
    ResultState sourceStatement;
    SocketConnection connection;
    protected boolean closed;
    public boolean hasMore;
    protected boolean exhausted;
    SQLException pendingError;
    private int fetchSize = 0;
    int rowsFetched;
    public int remaining;
    MetadataFetcher fetcher;
    public RowSet rowSource;
    /** Zero-based index of the last row of the current batch. */
    public int lastRow;
    /** The columns of the result. */
    public ColumnList columns;
    /** Rows of this cursor parked off the socket, or null. */
    PacketReader holder;
    ArrayList<String> buffer = new ArrayList<String>();

    /**
     * Associates the cursor with the specified connection and parameters such
     * as result dimensions.
     * 
     * @param context the context that contains connection and
     *            statement/prepared statement information from which the cursor
     *            is to run.
     */
    RowCursor(ConnectionContext context)
    {
        closed = false;
        hasMore = true;
        connection = context.socket;
        fetcher = context.fetcher;
        rowSource = context.rowSet;
        columns = context.columnList;
        // The fetch size follows the context's row limit. When no row set is
        // attached yet, computeFetchSize leaves a negative size, and next() resolves it on its
        // first refill.
        computeFetchSize(context.maxRows);
        super.type = 0;
    }

    /**
     * Constructs a row cursor that is not associated with either a connection
     * or a statement.
     */
    RowCursor()
    {
        closed = false;
        hasMore = true;
        super.type = 0;
    }

    /** A cursor made without a context reads its rows on the context's socket once bound to it. */
    @Override
    public void init(BaseConnectionContext info)
    {
        super.init(info);
        connection = ((ConnectionContext)info).socket;
        computeFetchSize(info.maxRows);
    }

    @Override
    public ColumnValue getValue(int columnPosition, int row) throws SQLException
    {
        return (ColumnValue)((Row)rowSource.getColumn(columnPosition)).value;
    }

    @Override
    public boolean next(int maxRows) throws SQLException
    {
        boolean value = false;
        if (!closed)
        {
            // The connection points at this cursor only while rows are being fetched. It is
            // cleared again before next() returns.
            connection.connection.activeCursor = this;
            // Fetch a new batch only after every buffered row has been handed out and the previous
            // batch was not empty.
            if (0 == remaining && hasMore)
            {
                // rowsFetched counts rows within the current batch only, so getRowCount() restarts
                // from zero at each refill.
                rowsFetched = 0;
                // A negative size means it was computed before a row set was known. Recompute it
                // now, and if there is still no row set, fall back to 1024 rows.
                if (fetchSize < 0)
                {
                    computeFetchSize(fetchSize);
                    if (fetchSize < 0)
                        fetchSize = 1024;
                }
                remaining = fetcher.fetchRows(fetchSize);
                // An empty batch is the only signal that the result is exhausted.
                hasMore = 0 != remaining;
                if (0 == remaining)
                {
                    // The fetcher and the connection's active statement are released only when no
                    // session user remains. The cursor is closed either way, so later calls return
                    // false.
                    if (0 == fetcher.context.usageCount)
                    {
                        fetcher.close();
                        connection.connection.activeStatement = null;
                    }
                    closed = true;
                }
            }
            if (remaining > 0)
            {
                // The post-decrement makes the flag true for the last buffered row. With remaining
                // at 1, nextRow gets true and remaining drops to 0.
                fetcher.nextRow(1 == remaining--);
                rowsFetched++;
                value = remaining >= 0;
                // After the last row of the final batch the cursor closes at once, so the
                // following call returns false without another fetch.
                if (!hasMore && remaining <= 0)
                {
                    if (0 == fetcher.context.usageCount)
                    {
                        fetcher.close();
                        connection.connection.activeStatement = null;
                        remaining = 0;
                    }
                    closed = true;
                }
            }
            connection.connection.activeCursor = null;
        }
        return value;
    }

    @Override
    public void reset()
    {
        // With rowSource cleared, any later computeFetchSize produces the deferred negative size.
        super.reset();

        closed = false;
        sourceStatement = null;
        rowSource = null;

        remaining = 0;
        rowsFetched = 0;
        exhausted = true;

        hasMore = true;
        pendingError = null;

        if (null != buffer)
            buffer.clear();
    }

    @Override
    public void open() throws SQLException
    {
        // A closed cursor only detaches the fetcher from the connection's reader; the base open
        // still runs.
        if (closed)
        {
            fetcher.detach(connection.getReader());
            super.open();
            return;
        }
        connection.connection.activeCursor = this;
        // The fetcher receives the unread row count, batch size and more-rows flag before they are
        // cleared here. From then on this cursor reports no rows.
        fetcher.start(this, remaining, fetchSize, hasMore);
        remaining = 0;
        rowsFetched = 0;
        closed = true;
        hasMore = false;
        super.open();
        connection.connection.activeCursor = null;
    }

    @Override
    public void finish() throws SQLException
    {
        // Nothing to do here.
    }

    @Override
    public int getType()
    {
        return 2;
    }

    @Override
    public RecordHeader readHeader(RandomAccessFile file) throws SQLException, IOException
    {
        return null;
    }

    @Override
    public RecordBody readBody(RandomAccessFile file) throws SQLException, IOException
    {
        return null;
    }

    @Override
    public void writeHeader(RandomAccessFile file, RecordHeader header) throws SQLException,
            IOException
    {
        // Nothing to do here: only implemented for super-class compatibility.
    }

    @Override
    public void writeBody(RandomAccessFile file, RecordBody body) throws SQLException, IOException
    {
        // Nothing to do here: only implemented for super-class compatibility.
    }

    /**
     * The row limit is 20000 with no connection, otherwise the connection's maxRows. A positive
     * request is used as is unless the limit is negative. A zero limit gives 1024. With no row
     * set, the size is stored as the negated magnitude of the limit to mark it as deferred.
     * Otherwise it is the limit divided by the first column width, rounded up.
     */
    @Override
    public void computeFetchSize(int requestedSize)
    {
        int numRequested = null == connection ? 20000
                : connection.connection.maxRows;
        if ((requestedSize > 0) && (numRequested >= 0))
        {
            fetchSize = requestedSize;
            return;
        }
        if (0 == numRequested)
        {
            fetchSize = 1024;
            return;
        }
        if (null == rowSource)
        {
            fetchSize = numRequested > 0 ? -numRequested : numRequested;
            return;
        }
        int width = rowSource.getColumnWidth(0);
        if (width < 1)
            width = 1;
        // This is ceiling division: a limit of 20000 and a width of 3 give (20000 + 2) / 3 = 6667.
        // A width below 1 counts as 1.
        fetchSize = ((numRequested < 0 ? -numRequested : numRequested) + (width - 1)) //
                / width;
    }

    /** Zero-based index, within the batch, of the row being read. */
    public int rowOffset()
    {
        return rowsFetched;
    }

    public int getFetchSize()
    {
        return fetchSize;
    }

    @Override
    protected boolean isAvailable(int locator) throws SQLException
    {
        return true;
    }

    /**
     * Tests a name against a SQL LIKE pattern. When the pattern is not to be
     * used as such, the trimmed name and pattern are compared for equality
     * without regard to case.
     * 
     * @param source the name to test
     * @param pattern the pattern, or null to match any name
     * @param usePattern whether the pattern holds LIKE wildcards
     */
    public boolean matchesLike(String source, String pattern, boolean usePattern)
    {
        // A missing pattern matches any name.
        if (pattern == null)
            return true;

        // sourcePosition is the source position and patternPosition the pattern position.
        // sourceRestart and patternRestart anchor the retry after the latest percent sign. A value
        // of -1 means no percent sign has been seen, so a mismatch fails outright.
        int sourcePosition = 0;
        int patternPosition = 0;
        int sourceRestart = 0;
        int patternRestart = -1;

        // Character codes of the wildcards and of the escape character.
        int percentCharacter = 37;
        int underscoreCharacter = 95;
        int escapeCharacter = 92;

        // Preprocess the source and pattern strings.
        boolean uppercase = !usePattern;
        // Without pattern use, only the source is trimmed, while both strings are uppercased. With
        // pattern use the comparison is case-sensitive and blanks count.
        boolean trim = !usePattern;
        int targetTail;
        try
        {
            String target = pattern;
            if (trim)
                // Trim trailing and leading blanks.
                source = source.trim();
            if (uppercase)
            {
                // Convert all characters in both strings to uppercase.
                source = source.toUpperCase();
                target = target.toUpperCase();
            }
            if (!usePattern)
                // Perform an equality test regardless of the pattern value.
                return 0 == source.compareTo(target);

            int limit = source.length();
            targetTail = target.length();

            // Perform the pattern test.
            while (sourcePosition != limit)
            {
                // The source has characters left but the pattern is used up, so retry with the
                // percent sign absorbing one more source character.
                if (patternPosition == targetTail)
                {
                    if (patternRestart != -1)
                    {
                        sourcePosition = ++sourceRestart;
                        patternPosition = patternRestart;
                    }
                    else
                        return false;
                }
                else if (target.charAt(patternPosition) == percentCharacter)
                {
                    // Collapse any consecutive percent signs into the first.
                    while ((patternPosition < targetTail)
                            && (target.charAt(patternPosition) == percentCharacter))
                        ++patternPosition;

                    // Advance by the total number of source characters matched
                    // by underscore characters in the pattern following the
                    // percent signs.
                    while ((patternPosition < targetTail)
                            && (target.charAt(patternPosition) == underscoreCharacter)
                            && (sourcePosition < limit))
                    {
                        ++patternPosition;
                        // Each underscore directly after a percent sign consumes one source
                        // character before the anchor is set, so the anchor sits past them.
                        ++sourcePosition;
                    }
                    // Another percent sign after the underscores starts a new
                    // run of wildcards.
                    if ((patternPosition < targetTail)
                            && (target.charAt(patternPosition) == percentCharacter))
                        continue;
                    // End the test immediately if the percent sign was the last
                    // character in the pattern and may therefore match any
                    // number of any source characters.
                    if (patternPosition == targetTail)
                        return true;
                    // Backtracking is handled by setting the backtrack control
                    // markers to anchor the present source and pattern
                    // positions.
                    sourceRestart = sourcePosition;
                    patternRestart = patternPosition;
                }
                else if (target.charAt(patternPosition) == underscoreCharacter)
                {
                    // The underscored must match a source character.
                    ++patternPosition;
                    ++sourcePosition;
                }
                else if ((target.charAt(patternPosition) == escapeCharacter)//
                        && (++patternPosition == targetTail))
                {
                    // An escape character at the end of the pattern has nothing
                    // to escape and counts as a mismatch.
                    if (patternRestart != -1)
                    {
                        sourcePosition = ++sourceRestart;
                        patternPosition = patternRestart;
                    }
                    else
                        return false;
                }
                else if (target.charAt(patternPosition) == source.charAt(sourcePosition))
                {
                    // The next pattern character matched the next source
                    // character, so advance one position.
                    ++sourcePosition;
                    ++patternPosition;
                }
                else if (patternRestart != -1)
                {
                    // The source and pattern did not match, but backtracking is
                    // set up against an earlier percent sign. Back up to the
                    // remembered source and pattern positions, then advance the
                    // source backtracking position by one character and re-try
                    // after this new backtrack attempt.
                    sourcePosition = ++sourceRestart;
                    patternPosition = patternRestart;
                }
                else
                    // The pattern was not a match for the source and there are
                    // no further strings to try after the skipped source
                    // string.
                    return false;
            }
            // Trailing percent signs may match a string of zero characters:
            // skip them before returning the result.
            while ((patternPosition < targetTail)
                    && (target.charAt(patternPosition) == percentCharacter))
                ++patternPosition;
        }
        // Return an unmatched result for any exception, such as a null pointer.
        catch (Exception exception)
        {
            // This also covers a null source.
            return false;
        }
        // Return a match if the whole pattern was consumed.
        return patternPosition == targetTail;
    }

    /**
     * Matching names are appended to names without clearing it, and the returned count is the full
     * list size. A failed fetch keeps the names matched so far. The shared buffer is emptied
     * afterwards.
     */
    protected int fetchFilteredNames(String type, ArrayList<String> names, String filter,
            boolean usePattern)
    {
        try
        {
            fetcher.options.mode = 2;
            for (int n = fetcher.showObjects(type, buffer), i = 0; i < n; ++i)
            {
                String name = buffer.get(i);
                if (matchesLike(name, filter, usePattern))
                    names.add(name);
            }
        }
        catch (SQLException failure)
        { // Ignore failures: the names gathered so far are returned.
        }
        buffer.clear();
        return names.size();
    }

    /**
     * The lists are cleared first, so a failed fetch leaves only what was filled before it. The
     * count comes from the defaults list when one is given, else from the names list.
     */
    public int fetchMetadata(String tableName, ArrayList<String> fieldNames,
            ArrayList<String> fieldTypes, ArrayList<String> fieldDefaults,
            boolean populateForeignKeys)
    {
        fieldNames.clear();
        if (null != fieldTypes)
            fieldTypes.clear();
        if (null != fieldDefaults)
            fieldDefaults.clear();
        try
        {
            fetcher.describeTable(tableName, fieldNames, fieldTypes, fieldDefaults,
                    populateForeignKeys);
        }
        catch (SQLException failure)
        { /* avoid possible exception with bad table name */
        }
        return (null == fieldDefaults ? fieldNames.size() : fieldDefaults.size());
    }

    /**
     * Hands the cursor back to the fetcher, keeping the count of rows still to
     * be read, and detaches the statement from the connection.
     */
    public void releaseConnection() throws SQLException
    {
        if (closed)
            return;
        // The fetcher returns the count of rows still to be read, which replaces remaining.
        remaining = fetcher.release(this, remaining);
        ((SparkSQLImplConnection)super.info.connection).activeStatement = null;
    }

    public int getRowCount() throws SQLException
    {
        return rowsFetched;
    }
}
