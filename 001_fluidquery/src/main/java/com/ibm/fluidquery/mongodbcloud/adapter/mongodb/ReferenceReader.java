/*
 * Exposes the columns of a table reference without reading from the wire itself. Its current row
 * arrives through setRow from the reader it depends on, and it passes that row on to its own
 * dependents. Each column name is qualified by the reference's schema definition name.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.adapter.ResultCursor;
import com.ibm.fluidquery.mongodbcloud.adapter.SchemaHolder;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ReferenceMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.DocumentReader;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.ReplyCursor;
import com.ibm.fluidquery.mongodbcloud.adapter.query.SubQuery;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

/**
 * Reader for a MongoDB table reference.
 * 
 */
public class ReferenceReader extends AbstractReader implements SchemaHolder {

	final ReferenceMetadata metadata;
	
	ReferenceReader(MongoDBSession session, SubQuery subQuery, DocumentReader replyBuffer)
	{
		super(session,subQuery,true, replyBuffer);
				
		metadata = subQuery.getRelation().getTag();
		
		int width = getColumnCount();
		
		// Prefixes each column name once with the schema definition name. For example, "orders"
		// and "total" give "orders.total".
		for( int i = 0; i < width; i++ )
		{
			this.columnNames[i] = metadata.getSchemaDefName() + "." + this.columnNames[i];
		}
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public ResultCursor getCursor( int index ) throws SqlException
    {
        // There are no nested cursors, so every index throws; getWarningCount reports 0 to match.
        throw new IndexOutOfBoundsException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWarningCount()
    {
        return 0;
    }

	@Override
	public ReferenceMetadata getMetadata() {
		return this.metadata;
	}

	final void appendTo( final StringBuilder buffer )
    {
        buffer.append( "(REFERENCE:" );
        buffer.append( ((MongoColumn) metadata.getRootColumn()).getFullPath() );

        appendColumnsTo( buffer );

        buffer.append( ")" );
    }
	
	/**
	 * Takes over the caller's reply cursor and pending column, then forwards the same pair to each
	 * dependent, so the whole chain shares one array position.
	 */
	public void setRow(ReplyCursor currentReply, MongoColumn pendingColumn)
	{
		this.currentReply = currentReply;
		this.hasPending = true;
		this.pendingColumn = pendingColumn;
    	// Notify any new positions to dependents.
        for( int j = 0; j < dependents.length; j++ )
        {
            dependents[j].setRow( this.currentReply, this.pendingColumn );
        }
		
	}
	
}
