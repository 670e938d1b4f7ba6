package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.adapter.AdapterErrors;
import com.ibm.fluidquery.mongodbcloud.adapter.ResultCursor;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.DatabaseSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.ByteSlice;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.DocumentReader;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.ReplyCursor;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.WireProtocolSession;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.WireTypes;
import com.ibm.fluidquery.mongodbcloud.adapter.query.Query;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads results from MongoDB.
 */
public class MongoDBReader extends AbstractReader implements ResultCursor
{

    /**
     * Revision ID.
     */
    @SuppressWarnings( "unused" )
    private static String revision = "$Revision: #16 $";

    /**
     * Optional logger.
     */
    private Logger logger = null;

    /**
     * Optional string builder to support logging.
     */
    private StringBuilder logBuffer;

    /**
     * Nested readers
     */
    private MongoDBReader[] nestedReaders;

    /**
     * Source of the reader.
     */
    private Query query;

    /**
     * Current record index when paging.
     */
    private int pageIndex;

    /**
     * All results have been fetched.
     */
    private boolean exhausted;

    /**
     * Record position within the records fetched so far.
     */
    private int position = -1;

    /**
     * Position at which the next page of records must be fetched.
     */
    private int pageRow;

    /**
     * Indicates this reader reads from a record buffer supplied by a parent reader.
     */
    private boolean isNested;

    /**
     * Wire protocol cursor.
     */
    WireProtocolSession cursor;

    /**
     * Path to MongoDB _id beneath root node, null if not yet discovered.
     */
    private ByteSlice idPath;

    /**
     * Record ID element that is part of the schema.
     */
    private MongoColumn idElement;

    /**
     * MongoDB ID element name _id as bytes.
     */
    final static byte[] idBytes = new byte[] { '_', 'i', 'd' };

    /**
     * MongoDB ID element name _id as ByteSlice.
     */
    final static ByteSlice idKey = new ByteSlice( idBytes, 0, idBytes.length );

    /**
     * MongoDB aggregation framework reply success flag.
     */
    private final static byte[] okBytes = new byte[] { 'o', 'k' };

    /**
     * MongoDB aggregation framework reply success flag.
     */
    public final static ByteSlice okKey = new ByteSlice( okBytes, 0, okBytes.length );

    /**
     * MongoDB aggregation framework reply result array.
     */
    private final static byte[] resultBytes = new byte[] { 'r', 'e', 's', 'u', 'l', 't' };

    /**
     * MongoDB aggregation framework reply result array in the form of a ByteSlice.
     */
    private final static ByteSlice resultKey = new ByteSlice( resultBytes, 0, resultBytes.length );

    /**
     * MongoDB aggregation framework reply errmsg (in place of $result)
     */
    private final static byte[] errmsgBytes = new byte[] { 'e', 'r', 'r', 'm', 's', 'g' };

    /**
     * MongoDB aggregation framework reply errmsg (in place of $result) in the form of a ByteSlice.
     */
    public final static ByteSlice errmsgKey = new ByteSlice( errmsgBytes, 0, errmsgBytes.length );

    /**
     * MongoDB aggregation framework reply code (in place of $result)
     */
    private final static byte[] codeBytes = new byte[] { 'c', 'o', 'd', 'e' };

    /**
     * MongoDB aggregation framework reply code (in place of $result) in the form of a ByteSlice.
     */
    public final static ByteSlice codeKey = new ByteSlice( codeBytes, 0, codeBytes.length );

    /**
     * Pieces of a MongoDB record's ID (that includes name and value) to be formatted and used by sub-records to refer to
     * the ID.
     */
    private String idPrefix;

    /**
     * Convenience constant for empty string.
     */
    private static final String EMPTY = "";

    /**
     * Optional result counter.
     */
    private StatsCollector counter;

    /**
     * Reader whose buffer and row positions this nested reader follows; null for a top-level
     * reader. It is assigned only at the end of the constructor, so it is still null while the
     * child readers are being built.
     */
    public MongoDBReader parent;

    /**
     * Constructor.
     * 
     * @param session
     *        source session
     * @param cursor
     *        wire protocol
     * @param query
     *        query script
     */
    public MongoDBReader( final MongoDBSession session, final WireProtocolSession cursor, final Query query )
    {
        // A null buffer makes the reader top-level: it pulls documents from the wire protocol
        // itself and closes the cursor when done.
        this( session, cursor, query, null, null );
    }

    /**
     * Constructor.
     * 
     * @param session
     *        source session
     * @param cursor
     *        wire protocol
     * @param query
     *        query script
     * @param buffer
     *        optional record buffer, null if obtained from wire protocol
     * @param parentReader
     *        optional parent reader, null if none
     */
    public MongoDBReader( final MongoDBSession session, final WireProtocolSession cursor, final Query query,
            final DocumentReader buffer, final MongoDBReader parentReader )
    {
        super( session, query, false, buffer );

        // A supplied buffer means a parent fills it, so this reader never fetches pages or closes
        // the shared cursor.
        this.isNested = null != buffer;
        this.cursor = cursor;
        this.query = query;
        // May be null; every increment of rowsReturned checks it first.
        this.counter = cursor.getListener();

        if( null != session.getLogger() )
        {
            this.logger = session.getLogger();
            // The log buffer exists only when a logger does, so logState and logNextPage may run
            // only behind a null check on logger.
            this.logBuffer = new StringBuilder();
        }

        final int nestedCount = query.getChildCount();
        nestedReaders = new MongoDBReader[nestedCount];

        for( int i = 0; i < nestedCount; i++ )
        {
            final Query script = query.getChild( i );
            // Each child shares this reader's wire protocol and buffer and gets this reader as
            // parent, so it reads from the buffer rather than fetching on its own.
            nestedReaders[i] = new MongoDBReader( session, cursor, script, super.buffer, this );
        }

        if( null != logger )
        {
            if( logger.isLoggable( Level.FINER ) )
            {
                if( !query.isSimple() )
                {
                    logState();
                    logger.logp( Level.FINER, logger.getName(), "reader", "Reader contains " + nestedCount
                            + " nested readers." );
                    logger.logp( Level.FINER, logger.getName(), "reader", "Query contains "
                            + query.subQueryCount() + " nested references" );
                }
            }
        }

        // Set after the children are built; they take the same value from the shared cursor in
        // their own constructors.
        super.queryMode = cursor.queryMode;

        // Aggregate mode requires query mode and a server version at or above 20600. Without it,
        // next() unpacks query-mode replies from their result array.
        super.aggregateMode = super.queryMode && session.getServerState().getVersionNumber() >= ServerSettings.VERSION_2_6;

        this.parent = parentReader;
    }

    /**
     * Resets the reader so the next call to next() starts at position 0. For a top-level reader,
     * row is where the next fetch happens. For a nested reader, it is where reading stops.
     * rewind(0) fetches on the first next(), and rewind(1) on a nested reader allows exactly one
     * row.
     */
    public void rewind( int row ) throws SqlException
    {
        // next() increments before reading, so -1 makes the first row position 0.
        position = -1;
        pageRow = row;
        DatabaseSchema parent = null;
        MongoColumn mongoColumn = null;

        // Reset pending row mechanism.
        hasPending = false;
        pendingColumn = null;

        // If URI is present, use it as the ID.
        String uri = null;

        for( int i = 0; i < columns.length; i++ )
        {
            mongoColumn = columns[i];

            // An array member of a remapped schema becomes the pending column unless aggregating;
            // if several qualify, the last one wins.
            if( mongoColumn.isArrayMember() && ((MongoDBMetaObject)mongoColumn.getSchema()).isRemapped()
                    && !aggregateMode )
            {
                hasPending = true;
                pendingColumn = mongoColumn;
            }
            else if( mongoColumn.isGenerated() )
            {
                // For a generated column, the first inherited column of its schema stands in for
                // it when the label is picked below.
                parent = mongoColumn.getSchema();
                final int inner = parent.getColumnCount();

                for( int j = 0; j < inner; j++ )
                {
                    final MongoColumn column = (MongoColumn)parent.getColumn( j );

                    if( column.isInherited() )
                    {
                        mongoColumn = column;
                        break;
                    }
                }
            }
        }

        // The label of the last column examined is used; mongoColumn stays null only when there
        // are no columns.
        if( null == uri && mongoColumn != null )
        {
            uri = mongoColumn.getLabel();
        }

        // Now seed the pending column.
        if( null != uri && !this.hasPending )
        {
            // The session lookup seeds the pending column only when no array column claimed it
            // above.
            this.hasPending = true;
            this.pendingColumn = (MongoColumn)mongoColumn.getDatabaseSchema().getColumnByName( uri );
        }

        // Nested readers are limited to one row each until their parent positions them again.
        for( int i = 0; i < nestedReaders.length; i++ )
        {
            nestedReaders[i].rewind( 1 );
        }

        clearPending();

        // Cleared so that a reader that ran to the end can be read again.
        exhausted = false;
    }

    /**
     * Append state information for logging.
     */
    private final void logState()
    {
        // The buffer is shared by all log calls, so it is emptied before each use.
        logBuffer.setLength( 0 );
        appendTo( logBuffer );
        logger.logp( Level.FINER, logger.getName(), "reader", logBuffer.toString() );
    }

    /**
     * Append state information to buffer.
     * 
     * @param buffer
     *        string builder
     */
    final void appendTo( final StringBuilder buffer )
    {
        buffer.append( "RESULT(" );
        buffer.append( super.session.getUrl() );
        buffer.append( ":" );

        appendColumnsTo( buffer );

        // Nested state is written inside this reader's parentheses, giving one nested expression
        // for the whole reader tree.
        for( int i = 0; i < nestedReaders.length; i++ )
        {
            nestedReaders[i].appendTo( buffer );
        }

        buffer.append( ")" );
    }

    /**
     * Log next page status to the logger.
     */
    private final void logNextPage()
    {
        logBuffer.setLength( 0 );
        logBuffer.append( "PAGENEXT(" );
        logBuffer.append( super.session.getUrl() );
        logBuffer.append( ":" );
        logBuffer.append( pageIndex );
        logBuffer.append( ")" );
        logger.logp( Level.FINER, logger.getName(), "reader", logBuffer.toString() );
    }

    public boolean isExhausted()
    {
        return this.exhausted;
    }

    @Override
    public int getWarningCount()
    {
        // The count reported here is the number of nested readers; getCursor accepts indexes from
        // 0 to that count minus one.
        return nestedReaders.length;
    }

    @Override
    public ResultCursor getCursor( int index ) throws SqlException
    {
        return nestedReaders[index];
    }

    /**
     * Scan MongoDB record for _id information.
     * 
     * Preference is given to the first generated column, if any, but if none, the MongoDB _id field is used to compute
     * the type and value.
     */
    private final void buildIdPrefix()
    {
        // The ID path is resolved once and reused for every later document; only a generated
        // column that cannot be queried is chosen here.
        if( null == idPath )
        {
            for( MongoColumn column : super.columns )
            {
                if( column.isGenerated() && !column.getCanQuery() )
                {
                    idPath = column.getNameBuffer();
                    idElement = column;
                    break;
                }
            }
        }

        if( null == idPath )
        {
            // In query mode without such a column, the prefix is empty and idPath stays null, so
            // the search is repeated on the next call.
            if( super.queryMode )
            {
                idPrefix = EMPTY;
                return;
            }

            // If still not set to first key element, use MongoDB default ID.
            idPath = idKey;
        }

        final int[] indexes = super.buffer.findKey( idPath, idElement );

        if( null != indexes )
        {
            final byte[] record = super.buffer.getBuffer();

            final StringBuilder buffer = new StringBuilder( "{id:{type:\"" );
            // The first located index points at the element's type byte, which supplies the type
            // name; the value is converted from the same indexes.
            buffer.append( WireTypes.getTypeName( (byte)( record[indexes[0]] & 0xFF ) ) );
            buffer.append( "\",value:\"" );
            buffer.append( StringConverter.INSTANCE.getValue( record, indexes, super.offset, super.session, null,
                    null ) );
            buffer.append( "\"},elements:[" );
            // The prefix leaves the elements array open, for example
            // {id:{type:"T",value:"V"},elements:[ . The head and tail builders append a path and
            // the closing ]}.
            idPrefix = buffer.toString();
        }
        else
        {
            // An ID absent from the document gives an empty prefix rather than null, so
            // getIdPrefix will not try to build it again.
            idPrefix = EMPTY;
        }
    }

    /**
     * Lazily builds the ID prefix, taking it from the parent reader if there is one.
     */
    private final String getIdPrefix()
    {
        // Once set, the prefix is cached; per-row refreshes call buildIdPrefix directly instead of
        // going through here.
        if( idPrefix == null )
        {
            if( parent != null )
            {
                // Nested readers take the parent's prefix, so their rows refer to the parent
                // document's ID.
                idPrefix = parent.getIdPrefix();
            }
            else
            {
                buildIdPrefix();
            }
        }

        return idPrefix;
    }

    private final void buildPrimaryValue()
    {
        // With prefix P and index path X, headText becomes P + X + "]}"; with an empty prefix it
        // is just X followed by "]}".
        super.headText = getIdPrefix() + super.currentReply.getIndexPath() + "]}";
    }

    /**
     * Builds the tail text from the ID prefix and the current reply path.
     */
    public void buildSecondaryValue()
    {
        // Built like the head text but with the path tail, and stored in tailText.
        super.tailText = getIdPrefix() + super.currentReply.getIndexPathTail() + "]}";
    }

    /**
     * Advance cursor.
     * 
     * @throws SqlException
     *         error
     */
    @Override
    public boolean next() throws SqlException
    {
        clearPending();

        /*
         * Test for pending column.
         */
        if( hasPending )
        {
            /*
             * If the current reply has more elements, advance it and build the row values from it.
             */
            if( null != currentReply && currentReply.hasMore() )
            {
                // While the current array still has elements, each one is a row of its own and no
                // new document is read.
                if( currentReply.advance() )
                {
                    buildPrimaryValue();

                    buildSecondaryValue();

                    if( null != counter )
                    {
                        counter.rowsReturned++;
                    }

                    return true;
                }
            }
        }

        // i stays 0 until a document yields a row; documents with no matching array are skipped by
        // looping again.
        int i = 0;

        // Find first eligible document. If aggregating all are eligible.
        while( 0 == i )
        {
            position++;

            if( isNested )
            {
                // A nested reader has no pages, so reaching pageRow ends it. After rewind(1),
                // position 0 is read and position 1 ends the reader.
                if( pageRow == position )
                {
                    exhausted = true;
                    return false;
                }

                // The prefix is rebuilt for each row because the shared buffer may now hold a
                // different document.
                buildIdPrefix();
            }
            else
            {
                // Example: after rewind(0), the first call reaches position 0 == pageRow and
                // fetches. If fetchMore returns 100, pageRow becomes 100 and the next fetch
                // happens at position 100.
                if( pageRow == position )
                {
                    final int x = cursor.fetchMore();

                    // A fetch of zero documents ends the read. The cursor is closed here, so
                    // close() later does not close it again.
                    if( 0 == x )
                    {
                        cursor.closeCursor();
                        exhausted = true;
                        return false;
                    }

                    pageRow += x;
                }

                cursor.readRow( super.buffer );

                /*
                 * If we are in query mode, check we have the expected results.
                 */
                if( super.queryMode && !super.aggregateMode )
                {
                    // Outside aggregate mode, a query-mode reply must hold both a result array and
                    // an ok field; missing either is treated as a failed request.
                    final int[] results = super.buffer.findKey( resultKey, (MongoColumn)null );
                    final int[] ok = super.buffer.findKey( okKey, (MongoColumn)null );

                    if( results == null || ok == null )
                    {
                        // errmsg and code are read only to build the log message and never change
                        // the outcome; the exception below is thrown either way.
                        if( null != logger && logger.isLoggable( Level.FINE ) )
                        {
                            final int[] errmsg = super.buffer.findKey( errmsgKey, (MongoColumn)null );

                            String errMsgText = EMPTY;
                            if( errmsg != null )
                            {
                                errMsgText = StringConverter.INSTANCE.getValue( super.buffer.getBuffer(), errmsg,
                                        super.offset, super.session, null, idPrefix );
                            }

                            final int[] code = super.buffer.findKey( codeKey, (MongoColumn)null );
                            int jsonCode = 0;
                            if( code != null )
                            {
                                jsonCode = IntConverter.INSTANCE.getValue( super.buffer.getBuffer(), code, super.offset,
                                        super.session, null, idPrefix );
                            }

                            logger.logp(
                                    Level.FINE,
                                    logger.getName(),
                                    "MongoDBReader.read()",
                                    "The aggregation framework request sent to the server resulted in a reply containing the following error: \""
                                            + errMsgText + ", code:" + jsonCode + "\". " + "Re-executing the query "
                                            + "using a different strategy..." );
                        }

                        // Each flagged setting of sourceQuery is lowered by one before the
                        // exception, and the change stays in place for any later run of the query.
                        if( this.query.usesJoin )
                        {
                            int fetchSize = super.session.getJoinLevel();
                            super.session.setJoinLevel( fetchSize - 1 );
                        }

                        if( this.query.usesOrder )
                        {
                            int cursorType = super.session.getOrderLevel();
                            super.session.setOrderLevel( cursorType - 1 );
                        }

                        if( this.query.usesGroup )
                        {
                            int concurrency = super.session.getGroupLevel();
                            super.session.setGroupLevel( concurrency - 1 );
                        }

                        throw AdapterErrors.newException( 9548 );
                    }
                    else
                    {
                        // The reply's result array becomes the current reply, and its later
                        // elements are returned one per row by the pending path at the top of
                        // next().
                        super.currentReply = new ReplyCursor( this );
                        super.currentReply.setBuffer( super.buffer.getBuffer(), results );
                        super.hasPending = true;

                        if( super.currentReply.advance() )
                        {
                            return true;
                        }
                        else
                        {
                            // An empty result array is a valid empty result only when the query
                            // has a HAVING clause; otherwise it raises the same error as a
                            // malformed reply.
                            if( cursor.hasHaving )
                            {
                                if( null != logger && logger.isLoggable( Level.FINE ) )
                                {
                                    logger.logp(Level.FINE, logger.getName(), "MongoDBReader.read()", "The aggregation framework request sent to the server resulted in no rows returned. "
                                                    + "The query DID include a HAVING clause, so an empty result set is valid." );
                                }

                                return false; // Normal - empty result set
                            }
                            else
                            {
                                if( null != logger && logger.isLoggable( Level.FINE ) )
                                {
                                    logger.logp( Level.FINE, logger.getName(), "MongoDBReader.read()",
                                            "The aggregation framework request sent to the server resulted " +
                                            "in no rows returned. The query did NOT include a HAVING " +
                                            "clause, so an empty result set is unexpected. " +
                                            "Re-executing the query using a different strategy..." );
                                }
                                
                                throw AdapterErrors.newException( 9548 );
                            }
                        }
                    }
                }

                // Without a pending column, each document is one row, and headText comes from its
                // key or ID.
                if( !super.hasPending )
                {
                    if( null == idPath )
                    {
                        if( super.queryMode )
                        {
                            // In query mode, build the ID path from the first key column
                            for( MongoColumn column : super.columns )
                            {
                                if( column.isKeyColumn() && !column.getCanQuery() )
                                {
                                    // In query mode the key column is addressed beneath _id, so a
                                    // field named code is found at _id.code.
                                    String name = "_id." + column.getFieldName();
                                    byte[] bytes = null;
                                    try
                                    {
                                        bytes = name.getBytes( "UTF-8" );
                                    }
                                    catch( UnsupportedEncodingException e )
                                    {
                                        // Cannot happen, ignore
                                    }
                                    // UTF-8 is a charset every Java platform must support, so
                                    // bytes is never null here.
                                    idPath = new ByteSlice( bytes, 0, bytes.length );
                                    idElement = column;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            // Find the first key element in object tree
                            for( MongoColumn column : super.columns )
                            {
                                if( column.isKeyColumn() && !column.getCanQuery() )
                                {
                                    // Outside query mode, the first key column that cannot be
                                    // queried supplies the path as stored in its name buffer.
                                    idPath = column.getNameBuffer();
                                    idElement = column;
                                    break;
                                }
                            }
                        }
                    }

                    if( null == idPath )
                    {
                        // With no key column in query mode, the head text is empty; idPath is
                        // still null, so it stays empty below.
                        if( super.queryMode )
                        {
                            super.headText = EMPTY;
                        }
                        else
                        {
                            // If still not set to first key element, use MongoDB default ID.
                            idPath = idKey;
                        }
                    }

                    // headText is taken from the document whenever an ID path is known, either a
                    // key column or the default _id path.
                    if( null != idPath )
                    {
                        int[] indexes = null;
    
                        if( super.queryMode && null != idElement )
                        {
                            // In query mode the value is found by field name among this document's
                            // children rather than through idPath.
                            indexes = this.childIndexes( idElement.getFieldName() );
                        }
                        else
                        {
                            indexes = super.buffer.findKey( idPath, idElement );
                        }
    
                        if( null != indexes )
                        {
                            super.headText = StringConverter.INSTANCE.getValue( super.buffer.getBuffer(), indexes,
                                    super.offset, super.session, null, null );
                        }
                        else
                        {
                            super.headText = EMPTY;
                        }
                    }
                }
                else
                {
                    // Pending mode refreshes the prefix from the document just read.
                    buildIdPrefix();
                }
            }

            /*
             * If we are in pending mode, fill the pending column with a reply chain.
             */
            if( hasPending )
            {

                final MongoColumn column = super.pendingColumn;
                // Only array members build a chain; for any other pending column, i stays 0 and
                // the next document is read.
                if( column.isArrayMember() )
                {
                    if( isNested )
                    {
                        // A nested reader passes its parent's element positions, so the chain
                        // starts at the element the parent is on.
                        super.currentReply = buildChain( column, 0, parent.getPositions() );
                    }
                    else
                    {
                        super.currentReply = buildChain( column, 0, null );
                    }
                    if( null != super.currentReply )
                    {
                        buildPrimaryValue();
                        buildSecondaryValue();
                        // A chain ends the search; a null chain means this document has no element
                        // to return, so the loop moves on.
                        i = 1;
                    }

                    // Notify any new positions to dependents.
                    for( int j = 0; j < super.dependents.length; j++ )
                    {
                        // Dependents are notified even when no chain was built, so they can
                        // receive a null reply.
                        super.dependents[j].setRow( super.currentReply, super.pendingColumn );
                    }
                }
            }
            else
            {
                // Without a pending column, the document just read is the row.
                break;
            }
        }

        if( null != counter )
        {
            counter.rowsReturned++;
        }

        return true;
    }

    /**
     * Build a reply cursor chain from an array field. If we locate an array due in a parent row through successive calls
     * to advance, we fill up and return the child array.
     * 
     * @param column
     *        array field
     * @return array cursor, null if none
     */
    private final ReplyCursor buildChain( MongoColumn column, int subQueryDepth, int[] positions )
            throws SqlException
    {
        /*
         * Search up for the nearest normal array column.
         */
        for( ; ; )
        {
            // Walks up from the given column to the nearest normal array; if there is none, no
            // chain is built.
            if( null == column )
            {
                break;
            }

            if( column.isNormalArray() )
            {
                break;
            }

            // A column that names a parent field must have a resolved parent column; otherwise the
            // walk would end at null instead of failing.
            if( null != column.parentField )
            {
                if( null == column.getParentColumn() )
                {
                    throw super.session.getErrors().newException( "Missing parent reference" );
                }
            }

            column = column.getParentColumn();
        }

        if( null == column )
        {
            return null;
        }

        ReplyCursor parentCursor = null;

        if( null != column.getParentColumn() )
        {
            // Outer arrays are built first, each one level deeper in subQueryDepth. Positions are
            // read from the end of the array, so depth 0 uses the last entry.
            parentCursor = buildChain( column.getParentColumn(), subQueryDepth+1, positions );
        }

        for( ; ; )
        {
            int[] offsets;

            if( null != parentCursor )
            {
                MongoColumn parentColumn = column.getParentColumn();

                // If parent was normal array, we will advance in current blob
                if( null != parentColumn && parentColumn.isNormalArray() )
                {
                    // A normal array parent means this array sits inside the parent's current
                    // element, whose offsets are used directly.
                    offsets = parentCursor.getOffsets();
                }
                else
                {
                    // The derived field name drops the parent path and its dot, then everything up
                    // to the first remaining dot. With parent path a and column path a.b.c it
                    // becomes c; with a.b it stays b, because indexOf returns -1.
                    ReplyCursor parentLast = parentCursor.getLast();
  
                    // Extract relative array field name
                    String arrayFieldName = column.getFullPath().substring(
                            parentLast.getNamespace().getFullPath()
                                    .length() + 1 );
    
                    // Find '.', skip '.' and following index
                    arrayFieldName = arrayFieldName
                            .substring( arrayFieldName.indexOf( '.' ) + 1 );
                    // Example: key prefix items with element index 3 gives items.3. A nested
                    // reader takes the index from positions counted from the end, so 3 positions
                    // at depth 0 use positions[2].
                    String previousArray;
                    if (isNested)
                    {
                        previousArray = parentLast.getKeyPrefix() + "." + positions[positions.length-(subQueryDepth+1)];
                    }
                    else
                    {
                        previousArray = parentLast.getKeyPrefix() + "." + parentLast.getIndex();
                    }
      
                    // Make second part
                    ByteSlice secondPart = new ByteSlice();
                    secondPart.setString( previousArray );


                    if (parent == null)
                    {
                        // Without a parent reader, the parent's elements are tried in turn until
                        // one contains the array.
                        offsets = super.buffer.resolveField( parentLast.getOffsets(), secondPart, previousArray, arrayFieldName);
                        while( offsets == null )
                        {
                            if( parentLast.advance() )
                            {
                                offsets = super.buffer.resolveField( parentLast.getOffsets(), secondPart, previousArray, arrayFieldName);
                            }
                            else
                            {
                                // A nested reader stays on its parent's element, so a miss ends
                                // the chain instead of moving on.
                                if (this.isNested)
                                {
                                    return null;
                                }
                                else if( !parentCursor.advance() ) 
                                {
                                    return null;
                                }
                            }
                        }
                    }
                    else
                    {
                        // With a parent reader, the array is located in the parent's buffer at the
                        // element offsets recorded for this depth.
                        int[] parentPositions = parent.getElementPosition(positions.length - (subQueryDepth+1));
                        offsets = parent.buffer.resolveField( parentPositions, secondPart, previousArray, arrayFieldName); 
                    }
                }
            }
            else
            {
                // The outermost array is located in this reader's buffer by name.
                offsets = super.buffer.findKey( column.nameBuffer, column );
            }

            if( null == offsets )
            {
                return null;
            }

            // Only an element whose type byte is 4 is walked as an array; anything else ends the
            // chain with null.
            if( super.buffer.getBuffer()[offsets[0]] != 4 )
            {
                return null;
            }

            ReplyCursor cursor = new ReplyCursor( this );

            if( null == parentCursor )
            {
                cursor.setupWithNamespace( super.buffer.getBuffer(), offsets, column );
            }
            else
            {
                cursor.setupWithDatabase( super.buffer.getBuffer(), offsets, column, parentCursor.getLast() );
            }

            // A nested reader returns the element matching the parent's position or nothing; it
            // never moves the parent on.
            if( isNested )
            {
                if( cursor.advance() )
                {
                    if( 0 != subQueryDepth )
                    {
                        // Example: with positions {1, 2} at depth 1, the cursor advances
                        // positions[1] = 2 more times after the first, landing on the third
                        // element. An array that is too short yields null.
                        for( int i = 0; i < positions[positions.length-subQueryDepth]; i++ )
                        {
                            if (!cursor.advance()) return null;
                        }
                    }

                    /*
                     * Cursor positioned on array element.
                     */
                    if( null != parentCursor )
                    {
                        // Inner cursors are appended to the parent chain, and the caller receives
                        // the outermost cursor.
                        parentCursor.appendChild( cursor );
                        return parentCursor;
                    }

                    return cursor;
                }
                else
                {
                    return null; // There will be no such element in the current parent
                }
            }

            if( cursor.advance() )
            {
                /*
                 * Cursor positioned on array element.
                 */
                if( null != parentCursor )
                {
                    parentCursor.appendChild( cursor );
                    return parentCursor;
                }

                return cursor;
            }

            /*
             * If array is empty, see if there is another element in the parent.
             */
            if( parentCursor == null ) return null;
            // An empty array moves the parent to its next element and the loop retries; with no
            // parent or no element left, there is no chain.
            if( !parentCursor.advance() ) return null;
        }
    }
  
    private final int[] getElementPosition(int subQueryDepth)
    {
        // Null until a chain has been built.
        if (null == super.currentReply) return null;
      
        return super.currentReply.getOffsetsAt(subQueryDepth);
    }

    public int[] getPositions()
    {
        if (null == super.currentReply) return null;
        // One entry per level of the current chain; child readers read this array through their
        // parent field when building their chains.
        int[] indexes = new int[super.currentReply.getDepth()];

        super.currentReply.fillIndexes(indexes, 0);
        return indexes;
    }
    /**
     * Advance to next element in an existing reply chain.
     * 
     * @throws SqlException
     *         parser error
     */
    private final boolean fillNextElement() throws SqlException
    {
        super.currentReply.reset();
        final MongoColumn column = super.currentReply.getNamespace();
        final int[] offsets = super.buffer.findKey( column.nameBuffer, column );
        super.currentReply.setupWithNamespace( super.buffer.getBuffer(), offsets, column );
        return super.currentReply.advance();
    }

    @Override
    public void close() throws SqlException
    {
        // Nested readers share their parent's cursor, and an exhausted reader has already closed
        // it, so both only reset the position.
        if( exhausted || isNested )
        {
            position = -1;
        }
        else
        {
            cursor.closeCursor();
        }
    }

    @Override
    public boolean isClosed() throws SqlException
    {
        return false;
    }

    @Override
    public long getRowCount() throws SqlException
    {
        return 0;
    }

}
