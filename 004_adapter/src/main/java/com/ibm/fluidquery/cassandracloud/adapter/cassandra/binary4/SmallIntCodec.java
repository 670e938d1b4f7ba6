/*
 * Decodes a two-byte signed integer from a protocol frame or a handler's byte array, and prints it
 * as a CQL number. decode returns null for a missing or wrongly sized value. decodeFrom treats a
 * bad length as a protocol error and moves the handler's position past the value.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary4;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.ProtocolV3Reader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraErrorMapper;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.AbstractFrameReader;
import com.ibm.fluidquery.cassandracloud.sql.QueryException;

public class SmallIntCodec extends com.ibm.fluidquery.cassandracloud.adapter.cassandra.ValueFactory
{

  public static SmallIntCodec INSTANCE = new SmallIntCodec(new ProtocolV3Reader());
  com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader reader;

  protected SmallIntCodec(com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader reader) { this.reader = reader; }

  @Override
  public Short decode(AbstractFrameReader frame) throws QueryException
  {
    com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraFrame buffer = frame.frame;
    int length = buffer.readInt();
    if (length <= 0) {
      return null;
    }
    // Any length other than 2 is skipped, and null is returned.
    if (length != 2) {
      frame.skipValue();
      return null;
    }
    return buffer.readShort();
  }

  @Override
  public Short decodeFrom(com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraResponseHandler frame) throws QueryException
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
    if ((2 != length) || (limit < pos + length)) {
      throw CassandraErrorMapper.protocolError();
    }
    // Big-endian: the high byte is shifted up by 8 and the low byte is ORed in. Casting to short
    // then restores the sign, so 0xFF 0xFE gives -2.
    int value = ((buffer[(pos++)] & 0xFF) << 8 | buffer[(pos++)] & 0xFF);

    frame.setPosition(pos);
    return (short)value;
  }

  @Override
  public boolean valuesEqual(Object left, Object right)
  {
    // left must be a non-null Short, or the cast or call throws.
    return ((Short)left).equals(right);
  }

  @Override
  public void appendCql(AbstractFrameReader frame, StringBuilder sb)
  {
    // Going through decode moves the frame past the value the same way it does when decoding.
    Short number = decode(frame);
    if (number == null)
      sb.append("null");
    else
      sb.append(number);
  }
}
