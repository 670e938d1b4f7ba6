/*
 * Supplies the column values of one result row by finding each column's field in the current BSON
 * document held by a DocumentReader and converting it with that column's converter. The
 * constructor fixes the columns and their names in the query block's order. It also builds one
 * ReferenceReader per sub-query over the same DocumentReader, so all of them read whichever
 * document was loaded last. How a field is found depends on flags that subclasses set: queryMode
 * looks inside _id first and then by name. Otherwise, columns under the pending array go through
 * currentReply.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.adapter.ResultSource;
import com.ibm.fluidquery.mongodbcloud.adapter.SchemaHolder;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnDef;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.DatabaseSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.ByteSlice;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.DocumentReader;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.ReplyCursor;
import com.ibm.fluidquery.mongodbcloud.adapter.query.QueryBlock;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.types.ValueType;
import com.ibm.fluidquery.mongodbutil.StringDecoder;

/**
 * Reads the columns of a query block from the current MongoDB document. A document field is
 * found by its path; inside an array being walked as rows (the pending column), by its path below
 * the current element. Computed columns carry the generated row ids: headText for the row itself,
 * tailText (in the table's reference column) for the row it belongs to. The sub-queries of the
 * block, the joins to parent tables, are read by dependent reference readers over the same
 * document.
 */
public abstract class AbstractReader implements ResultSource
{
    /**
     * Name bytes of the _id field, passed to findField.
     */
    private static final byte[] ID_BYTES = { '_', 'i', 'd' };

    protected final MongoDBSession session;
    protected final QueryBlock block;
    protected final MongoColumn[] columns;
    protected final String[] columnNames;
    /** Current document, shared with nested and dependent readers. */
    protected final DocumentReader buffer;
    /** Text decoder of the connection. */
    protected final StringDecoder offset;
    protected final ReferenceReader[] dependents;
    /**
     * When set, locate looks a column up by its field or column name, trying inside _id first,
     * instead of by its name buffer.
     */
    protected boolean queryMode;
    protected boolean aggregateMode;
    /**
     * Together with currentReply, sends columns under the array being walked to the reply's
     * offsets instead of the document.
     */
    protected boolean hasPending;
    protected MongoColumn pendingColumn;
    protected ReplyCursor currentReply;
    /**
     * Identity texts returned for computed columns; headText is also passed to converters as the
     * row id in their error logs.
     */
    protected String headText;
    protected String tailText;

    protected AbstractReader( MongoDBSession session, QueryBlock query, boolean reference, DocumentReader buffer )
    {
        this.session = session;
        this.block = query;
        // A caller may pass an enclosing reader's DocumentReader so both see the same document;
        // null gets a fresh one.
        this.buffer = null != buffer ? buffer : new DocumentReader();
        // The session's client decoder, handed to converters for text values.
        this.offset = session.getClient();
        final int count = query.columnCount();
        columns = new MongoColumn[count];
        columnNames = new String[count];
        for( int i = 0; i < count; i++ )
        {
            // columns[i] and columnNames[i] describe the same column of the block; the cast
            // requires every column to be backed by a MongoColumn.
            columns[i] = (MongoColumn)query.getColumn( i ).getMongoColumn();
            columnNames[i] = query.getColumn( i ).getName();
        }
        dependents = new ReferenceReader[query.subQueryCount()];
        for( int i = 0; i < dependents.length; i++ )
        {
            // Dependents get this.buffer rather than the argument, so they share the document even
            // when the argument was null.
            dependents[i] = new ReferenceReader( session, query.getSubQuery( i ), this.buffer );
        }
    }

    /** Forgets the identity texts of the previous row, here and in the dependents. */
    protected void clearPending()
    {
        headText = null;
        tailText = null;
        for( ReferenceReader dependent : dependents )
        {
            dependent.clearPending();
        }
    }

    /** Field of that name inside the document's _id, as grouped results hold their keys. */
    protected int[] childIndexes( String name )
    {
        // Locates _id in the current document; resolveField then looks for name inside it, and a
        // null result lets locate fall back to a top-level search.
        final int[] id = buffer.findField( ID_BYTES );
        return buffer.resolveField( id, null, null, name );
    }

    public int getColumnCount()
    {
        return columns.length;
    }

    /**
     * Appends the names separated by commas with no spaces, for example a,b,c; with no columns it
     * appends nothing.
     */
    final void appendColumnsTo( StringBuilder text )
    {
        for( int i = 0; i < columnNames.length; i++ )
        {
            text.append( 0 == i ? "" : "," ).append( columnNames[i] );
        }
    }

    /** Offsets of the column's value in the current document, null when it is absent. */
    private int[] locate( MongoColumn column ) throws SqlException
    {
        if( queryMode )
        {
            // Prefers the column's field name and uses the column name only when there is none.
            final String name = null != column.getFieldName() ? column.getFieldName() : column.getName();
            final int[] grouped = childIndexes( name );
            if( null != grouped )
            {
                return grouped;
            }
            // Encoded as UTF-8 to match the bytes of field names in the document.
            final byte[] bytes = name.getBytes( java.nio.charset.StandardCharsets.UTF_8 );
            return buffer.findKey( new ByteSlice( bytes, 0, bytes.length ), column );
        }
        // A column goes to the pending reply when it is a plain array column, or when its full
        // path lies under the reply's key prefix. With the prefix items, items.price matches but
        // items2.price does not, because of the added dot.
        if( hasPending && null != currentReply
                && ( column.isNormalArray() || column.getFullPath().startsWith( currentReply.getKeyPrefix() + "." ) ) )
        {
            return currentReply.findOffsets( column );
        }
        // Otherwise the column's precomputed name bytes are searched in the current document.
        return buffer.findKey( column.getNameBuffer(), column );
    }

    @Override
    public Object getParameter( int index ) throws SqlException
    {
        final MongoColumn column = columns[index];
        if( column.isComputed() )
        {
            // A generated id: the row's own, or the one of the row it refers to.
            return column.isGenerated() ? tailText : headText;
        }
        // An absent field gives SQL null without calling the converter.
        final int[] location = locate( column );
        if( null == location )
        {
            return null;
        }
        // The converter receives headText as the row id for its error messages.
        return column.getConverter().getValue( buffer.getBuffer(), location, offset, session, column, headText );
    }

    @Override
    public Object getValueFor( String name, ValueType type ) throws SqlException
    {
        // Linear search by exact, case-sensitive name: the first match wins, type is ignored, and
        // an unknown name gives null.
        for( int i = 0; i < columnNames.length; i++ )
        {
            if( columnNames[i].equals( name ) )
            {
                return getParameter( i );
            }
        }
        return null;
    }

    @Override
    public int getPartCount()
    {
        return columns.length;
    }

    @Override
    public int getErrorCount()
    {
        // Conversion problems are logged and read as null, so a row carries no errors.
        return 0;
    }

    @Override
    public SchemaHolder getMetadataAt( int index ) throws SqlException
    {
        // The metadata at index belongs to the dependent reader of that sub-query, not to a
        // column.
        return dependents[index];
    }

    /** Reader of the sub-query at that position. */
    public SchemaHolder getChild( int index )
    {
        return dependents[index];
    }

    @Override
    public ColumnDef getColumnInfo( int index )
    {
        return columns[index];
    }

    @Override
    public DatabaseSchema getSchema()
    {
        // The schema is taken from the first column; a block with no columns gives null.
        return 0 == columns.length ? null : columns[0].getDatabaseSchema();
    }
}
