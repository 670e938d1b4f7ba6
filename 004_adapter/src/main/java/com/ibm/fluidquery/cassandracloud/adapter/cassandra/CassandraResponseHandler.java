package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraFrame;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;

/**
 * This interface defines methods needed for Cassandra protocol response handling.
 */
public interface CassandraResponseHandler

{
    
    /**
     * Interface fields are implicitly public static final, so every implementation shares this tag
     * and the one zero-length EMPTY_ARGS array.
     */
    public static final String revisionTag = 
        "$Revision: #3 $";
    
    /** An empty argument array. */
    public static final Object[] EMPTY_ARGS = new Object[]{};
       
    /**
     * Both collection reading and response handling report every failure as SqlException.
     */
    public abstract void readCollection(CassandraFrame frame)  
    		throws SqlException;
    
    public abstract int receiveResponse(  CassandraFrame response,
    		CassandraColumn metadata,
    		boolean allowStringRead)
    		throws SqlException;
    
    public abstract Object getValue();
    
    public abstract byte[] getBytes();
    
    public abstract int getPosition();
    
    public abstract void setPosition(int position);
    
    public abstract com.ibm.fluidquery.cassandrautil.SessionContext getContext();

    public abstract Object convert(Object value);
            
}
