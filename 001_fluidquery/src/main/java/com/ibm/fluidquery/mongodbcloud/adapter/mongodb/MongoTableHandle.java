package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.adapter.TableHandle;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.NativeMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.TableDescriptor;

/** Representation of a specific MongoDB view of a collection.
  */
public class MongoTableHandle extends TableHandle
{
  private static String revision = "$Revision: #1 $";

  private TableDescriptor tableDescriptor;

  public MongoTableHandle (TableDescriptor tableDescriptor) {
    this.tableDescriptor = tableDescriptor;
  }

  @Override
  public String getCatalogName () {
    // Always null; this view has no catalog level.
    return null;
  }

  /** Return the supplied native metadata.
    */
  @Override
  public NativeMetadata getNativeMetadata () {
    // The descriptor and its TableMetadata must both be non-null, or this throws
    // NullPointerException.
    return tableDescriptor.getDbInfo().getNativeMetadata ();
  }

} // end of class MongoTableHandle
