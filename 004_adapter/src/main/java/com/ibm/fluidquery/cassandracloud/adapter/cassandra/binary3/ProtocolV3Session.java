/*
 * Session for the third binary protocol, built on the shared statement executor. It changes how
 * stream ids are picked and which reader objects are made for row, paged and map results. Each
 * factory method just wraps the given context and columns in a new reader.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraConnectionProperties;
import com.ibm.fluidquery.cassandrautil.SessionContext;

public class ProtocolV3Session extends com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.StatementExecutor
{

  public ProtocolV3Session(com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraMessage reader, CassandraConnectionProperties localSettings)
  {
    super(reader, localSettings);
  }

  @Override
  protected int nextStreamId()
  {
    // Pre-increments the stream id and masks it to 7 bits, so ids cycle through 0 to 127 and are
    // written back to the field. For example, 127 becomes 128, which masks to 0.
    return streamId = ++streamId & 0x7F;
  }

  @Override
  public com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraResponseHandler newRowReader(SessionContext context, com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraColumn column)
  {
    // Row results get a fresh reader for the one column on each call.
    return new ArrayValueReader(context, column);
  }

  @Override
  public com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraResponseHandler newPagedReader(SessionContext context, com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraColumn column, boolean ignoreCase)
  {
    // The ignoreCase flag is passed straight to the reader and is not looked at here.
    return new ConditionalValueReader(context, column, ignoreCase);
  }

  @Override
  public com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraResponseHandler newMapReader(SessionContext context, com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraColumn keyColumn, com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraColumn valueColumn)
  {
    // Map lookups get one column for the keys and one for the values.
    return new MapValueReader(context, keyColumn, valueColumn);
  }

}
