package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataProvider;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.Metadata;

/**
 * This class is the Cassandra table implementation.
 * 
 */

public class CassandraTable extends com.ibm.fluidquery.cassandracloud.adapter.AbstractTable {
    
    private static String revisionTag="$Revision: #1 $";

    private MetadataProvider metadataProvider;
    
    public CassandraTable(MetadataProvider metadataProvider) {
        this.metadataProvider = metadataProvider;
    }
    
    @Override
    public String getCatalogName() {
        // No catalog level is exposed, so this is always null.
        return null;
    }
    
    @Override
    public Metadata getMetadata() {
        
        // The session metadata is fetched on every call rather than stored. The provider and its
        // session must be non-null.
        return metadataProvider.getSession().getMetadata();
      
    }
    
}
