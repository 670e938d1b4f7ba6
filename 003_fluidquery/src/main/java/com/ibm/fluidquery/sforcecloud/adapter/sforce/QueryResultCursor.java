/*
 * Walks a query's records through the page the server last returned. load installs a page and
 * resets the position, and next moves through its records, asking the connection for the next page
 * by queryMore while the server says more remain. A cursor is built for a descriptor with query
 * text, for a table and its fields, or for a keyed batch whose holder supplies the SOQL to log. It
 * has no child cursors or batches, and its row count is the server's total.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.Batch;
import com.ibm.fluidquery.sforcecloud.adapter.Cursor;
import com.ibm.fluidquery.sforcecloud.adapter.RowSource;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataEntity;
import com.ibm.fluidquery.sforcecloud.adapter.query.QueryDescriptor;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;

import java.util.List;
import java.util.logging.Level;

/**
 * Reads the records of a SOQL query page by page: the records of the current page, then, while
 * the server is not done, the next page by queryMore with the page's locator.
 */
final class QueryResultCursor extends AbstractSforceResult implements Cursor, RowSource
{
    private QueryResult result;

    private int index;

    private QueryText queryText;

    private QueryHolder holder;

    QueryResultCursor(SforceAdapter adapter, QueryDescriptor query, QueryText queryText)
    {
        super(adapter, query);
        this.queryText = queryText;
    }

    QueryResultCursor(SforceAdapter adapter, SforceObjectMetadata table, SforceColumnInfo[] fields)
    {
        super(adapter, table, fields);
    }

    QueryResultCursor(SforceAdapter adapter, QueryDescriptor query, QueryHolder holder)
    {
        super(adapter, query);
        this.holder = holder;
    }

    /** A SOQL datetime literal in UTC. */
    static String formatTimestamp(long millis)
    {
        return DateTimeUtil.formatMillis(millis);
    }

    /** Starts reading the first page of a query. */
    void setResult(QueryResult first)
    {
        load(first);
    }

    void load(QueryResult page)
    {
        this.result = page;
        // Starts before the first record, so the first ++index in next reads position 0.
        this.index = -1;
        // Logged only for a cursor built with a holder. The holder's text is read at each page, so
        // the log shows the batch's SOQL at that moment.
        if (connection.getLogger().isLoggable(Level.FINER) && holder != null)
            connection.getLogger().finer("READING: " + holder.soql);
    }

    @Override
    public boolean next() throws SforceException
    {
        // Loops because a new page may be empty. Trace: a page of 2 records gives indexes 0 and 1.
        // At 2 the page is spent, and unless it was the last, the next page loads and its record 0
        // is read.
        while (result != null)
        {
            List<SObject> records = result.getRecords();
            if (++index < records.size())
            {
                setRecord(records.get(index));
                return true;
            }
            if (result.isDone() || result.getQueryLocator() == null)
                break;
            load(connection.queryMore(result.getQueryLocator()));
        }
        // The row is cleared at the end, but the last page stays, so the row count still answers.
        setRecord(null);
        return false;
    }

    @Override
    public boolean advance() throws SforceException
    {
        return next();
    }

    @Override
    public void close()
    {
        // Once the cursor is closed, next returns false at once and no row count is offered.
        result = null;
        row = null;
    }

    @Override
    public MetadataEntity getEntity()
    {
        return metadata;
    }

    @Override
    public int getCursorCount()
    {
        return 0;
    }

    @Override
    public Cursor getCursor(int i)
    {
        return null;
    }

    @Override
    public int getBatchCount()
    {
        return 0;
    }

    @Override
    public Batch getBatch(int i)
    {
        return null;
    }

    @Override
    public boolean hasRowCount()
    {
        return result != null;
    }

    /** The row count the server gave for the whole query. */
    @Override
    public long getRowCount()
    {
        // The server's size for the whole query, not the number of records read so far.
        return result == null ? 0 : result.getSize();
    }
}
