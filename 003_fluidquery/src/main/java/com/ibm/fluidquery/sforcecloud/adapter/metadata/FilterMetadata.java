package com.ibm.fluidquery.sforcecloud.adapter.metadata;

/**
 * A table as DDL sees it, whether it exists (TableMetadata) or is being defined (AdapterBase2).
 */
public interface FilterMetadata {

    /** The SQL name. */
    String getName();

    /** The native object name. */
    String getObjectName();

    /** The metadata adapter of the data source the table belongs to. */
    BaseMetadataAdapter getAdapterMetadata();
}
