/*
 * Decodes a one-byte signed integer from a protocol frame or a handler's byte array, and prints it
 * as a CQL number. decode returns null for a missing or wrongly sized value. decodeFrom throws a
 * protocol error on a bad header or length, and advances the handler's position by one byte past
 * the header.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary4;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.ProtocolV3Reader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraErrorMapper;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.AbstractFrameReader;
import com.ibm.fluidquery.cassandracloud.sql.QueryException;

public class TinyIntCodec extends com.ibm.fluidquery.cassandracloud.adapter.cassandra.ValueFactory
{

  public static TinyIntCodec INSTANCE = new TinyIntCodec(new ProtocolV3Reader());
  com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader reader;

  protected TinyIntCodec(com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader reader) { this.reader = reader; }

  @Override
  public Byte decode(AbstractFrameReader frame) throws QueryException
  {
    com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraFrame buffer = frame.frame;
    int length = buffer.readInt();
    if (length <= 0) {
      return null;
    }
    // Any length other than 1 is skipped, and null is returned.
    if (length != 1) {
      frame.skipValue();
      return null;
    }
    return buffer.readByte();
  }

  @Override
  public Byte decodeFrom(com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraResponseHandler frame) throws QueryException
  {
    byte[] buffer = frame.getBytes();
    int limit = buffer.length;
    int pos = frame.getPosition();
    int hl = this.reader.headerLength();
    if (limit < pos + hl) {
      throw CassandraErrorMapper.protocolError();
    }
    int length = this.reader.readLength(buffer, pos);

    pos += hl;
    // Exactly one value byte must follow the header inside the buffer.
    if ((1 != length) || (limit < pos + length)) {
      throw CassandraErrorMapper.protocolError();
    }
    byte value = buffer[(pos++)];

    frame.setPosition(pos);
    return value;
  }

  @Override
  public boolean valuesEqual(Object left, Object right)
  {
    // left must be a non-null Byte, or the cast or call throws.
    return ((Byte)left).equals(right);
  }

  @Override
  public void appendCql(AbstractFrameReader frame, StringBuilder sb)
  {
    // Reuses decode, so a null or wrongly sized value prints as "null".
    Byte number = decode(frame);
    if (number == null)
      sb.append("null");
    else
      sb.append(number);
  }
}
