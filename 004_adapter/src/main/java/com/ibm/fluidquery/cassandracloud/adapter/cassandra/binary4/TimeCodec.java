/*
 * Decodes an eight-byte nanosecond count into a TimeValue of whole seconds plus the nanoseconds
 * left over. It can also print the count as an hh:mm:ss.nnnnnnnnn literal. decode and appendCql
 * read from the frame's buffer, where a null or wrongly sized value gives null. decodeFrom reads
 * from a handler's byte array at its position, throws a protocol error on a bad header or length,
 * and sets the position just past the eight bytes.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary4;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.ProtocolV3Reader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraErrorMapper;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.AbstractFrameReader;
import com.ibm.fluidquery.cassandracloud.sql.QueryException;
import com.ibm.fluidquery.cassandracloud.sql.types.TimeValue;

public class TimeCodec extends com.ibm.fluidquery.cassandracloud.adapter.cassandra.ValueFactory
{

  public static TimeCodec INSTANCE = new TimeCodec(new ProtocolV3Reader());
  com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader reader;

  protected TimeCodec(com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader reader) { this.reader = reader; }

  @Override
  public TimeValue decode(AbstractFrameReader frame) throws QueryException
  {
    com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraFrame buffer = frame.frame;
    int length = buffer.readInt();
    if (length <= 0)
      return null;
    // Only an 8-byte value is decoded. Other lengths are skipped so the frame stays aligned.
    if (length != 8) {
      frame.skipValue();
      return null;
    }
    long nanoseconds = buffer.readLong();

    // For example, 3661000000500 ns splits into 3661 seconds and 500 nanoseconds. The third
    // argument is always 0 here.
    return new TimeValue((int)(nanoseconds / 1000000000L), (int)(nanoseconds % 1000000000L), 0);
  }

  @Override
  public TimeValue decodeFrom(com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraResponseHandler frame) throws QueryException
  {
    byte[] buffer = frame.getBytes();
    int limit = buffer.length;
    
    int pos = frame.getPosition();
    int hl = reader.headerLength();
    if (limit < pos + hl) {
      throw CassandraErrorMapper.protocolError();
    }
    int length = reader.readLength(buffer, pos);

    pos += hl;
    // The length must be exactly 8, and all eight bytes must be in the buffer.
    if ((8 != length) || (limit < pos + length)) {
      throw CassandraErrorMapper.protocolError();
    }
    // Builds the eight bytes big-endian into a boxed Long. Every byte after the first is masked to
    // stop sign extension.
    Long l = ((long)buffer[(pos++)] << 56 | ((long)buffer[(pos++)] & 0xFF) << 48 | 
      ((long)buffer[(pos++)] & 0xFF) << 40 | 
      ((long)buffer[(pos++)] & 0xFF) << 32 | 
      ((long)buffer[(pos++)] & 0xFF) << 24 | 
      ((long)buffer[(pos++)] & 0xFF) << 16 | 
      ((long)buffer[(pos++)] & 0xFF) << 8 | 
      (long)buffer[(pos++)] & 0xFF);

    frame.setPosition(pos);
    return new TimeValue((int)(l / 1000000000L), (int)(l % 1000000000L), 0);
  }

  @Override
  public boolean valuesEqual(Object left, Object right)
  {
    return left == null ? right == null : left.equals(right);
  }

  @Override
  public void appendCql(AbstractFrameReader frame, StringBuilder sb)
  {
    com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraFrame buffer = frame.frame;
    int length = buffer.readInt();
    if (length <= 0) {
      sb.append("null");
      return;
    }
    if (length != 8) {
      frame.skipValue();
      sb.append("null");
      return;
    }
    long nanoseconds = buffer.readLong();
    long fraction = nanoseconds % 1000000000L;
    nanoseconds /= 1000000000L;
    // nine-digit fraction with leading zeros
    String nanos = Long.toString(1000000000L + fraction).substring(1);
    // Breaks the whole seconds into parts. For example, 3661 gives 1 second, 1 minute and 1 hour,
    // so the output is "01:01:01.000000500".
    long seconds = nanoseconds % 60L;
    nanoseconds /= 60L;
    long minutes = nanoseconds % 60L;
    long hours = nanoseconds / 60L;
    sb.append(hours < 10L ? "0" + hours : Long.valueOf(hours)).append(':')
    .append(minutes < 10L ? "0" + minutes : Long.valueOf(minutes)).append(':')
    .append(seconds < 10L ? "0" + seconds : Long.valueOf(seconds)).append('.').append(nanos);
  }
}
