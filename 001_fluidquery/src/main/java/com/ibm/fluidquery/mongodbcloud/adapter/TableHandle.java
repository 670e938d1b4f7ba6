/*
 * Declares how an adapter names a mapped schema's catalog and reaches its native metadata.
 */
package com.ibm.fluidquery.mongodbcloud.adapter;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.NativeMetadata;

/** An adapter's handle on a mapped schema: its catalog and the native metadata behind it. */
public abstract class TableHandle {

    public abstract String getCatalogName();

    public abstract NativeMetadata getNativeMetadata();
}
