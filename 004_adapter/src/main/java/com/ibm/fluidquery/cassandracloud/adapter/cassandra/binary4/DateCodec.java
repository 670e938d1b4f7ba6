/*
 * Decodes a four-byte date value, stored as an unsigned day count centered at 2^31, into a
 * DateValue holding seconds since 1970-01-01. It can also print that value as a quoted CQL date
 * literal. decode and appendCql read from the frame's own buffer and use the clock's calendar.
 * decodeFrom reads from a handler's byte array at its current position, using a UTC calendar that
 * is Gregorian for all dates, and moves the position past the value.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary4;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.ProtocolV3Reader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraErrorMapper;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.AbstractFrameReader;
import com.ibm.fluidquery.cassandracloud.sql.QueryException;
import com.ibm.fluidquery.cassandracloud.sql.types.DateValue;

import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateCodec extends com.ibm.fluidquery.cassandracloud.adapter.cassandra.ValueFactory
{

  /**
   * The shared instance reads length headers with ProtocolV3Reader, which only decodeFrom uses.
   */
  public static DateCodec INSTANCE = new DateCodec(new ProtocolV3Reader());
  private static final long SECONDS_PER_DAY = 86400L;
  com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader reader;

  protected DateCodec(com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader reader) {
    this.reader = reader;
  }

  @Override
  public DateValue decode(AbstractFrameReader frame) throws QueryException
  {
    com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraFrame buffer = frame.frame;
    int length = buffer.readInt();
    // A zero or negative length is read as a null date, and no value bytes follow.
    if (length <= 0) {
      return null;
    }
    // A length other than 4 is skipped whole, so the next value still starts at the right place.
    if (length != 4) {
      frame.skipValue();
      return null;
    }
    // days are stored unsigned, centered on 1970-01-01 at 2^31
    long daysPastCenter = (buffer.readInt() & 0xFFFFFFFFL) - 2147483648L;
    // clear() drops every field the new calendar starts with, so the result is midnight of the
    // computed day.
    GregorianCalendar calendar = frame.frame.clock.newCalendar();
    calendar.clear();
    calendar.set(1970, 0, 1);
    // Adding days on 1970-01-01 gives the date. For example, a raw value of 2^31 + 1 gives an
    // offset of 1, which is 1970-01-02. The offset always fits in an int, from -2^31 to 2^31 - 1.
    calendar.add(Calendar.DAY_OF_YEAR, (int)daysPastCenter);
    // Dividing the milliseconds by 1000 gives whole seconds, which is the unit DateValue is built
    // with here.
    long ms = calendar.getTimeInMillis() / 1000L;
    return new DateValue(ms);
  }

  @Override
  public DateValue decodeFrom(com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraResponseHandler frame) throws QueryException
  {
    byte[] buffer = frame.getBytes();
    int limit = buffer.length;
    int pos = frame.getPosition();
    int hl = reader.headerLength();
    // The length header must fit in the buffer before it is read.
    if (limit < pos + hl) {
      throw CassandraErrorMapper.protocolError();
    }
    int length = reader.readLength(buffer, pos);

    pos += hl;
    // Anything but exactly 4 value bytes, or a value running past the buffer, is a protocol error,
    // not a null.
    if ((4 != length) || (limit < pos + length)) {
      throw CassandraErrorMapper.protocolError();
    }
    // Builds the four bytes big-endian. The first byte is sign-extended, but the mask below keeps
    // only the low 32 bits.
    long daysPastCenter = ((long)buffer[(pos++)] << 24 | ((long)buffer[(pos++)] & 0xFF) << 16 | ((long)buffer[(pos++)] & 0xFF) << 8 | (long)buffer[(pos++)] & 0xFF);

    // Hands back the position just past the value, the counterpart of getPosition.
    frame.setPosition(pos);

    daysPastCenter = (daysPastCenter & 0xFFFFFFFFL) - 2147483648L;
    GregorianCalendar calendar = new GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"));
    // Moving the Gregorian cutover to the earliest instant makes dates before 1582 use Gregorian
    // rules, not Julian.
    calendar.setGregorianChange(new Date(Long.MIN_VALUE));
    calendar.clear();
    calendar.set(1970, 0, 1);
    calendar.add(Calendar.DAY_OF_YEAR, (int)daysPastCenter);
    long ms = calendar.getTimeInMillis() / 1000L;
    return new DateValue(ms);
  }

  @Override
  public boolean valuesEqual(Object left, Object right)
  {
    // Two nulls are equal, and a null never equals a non-null value.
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
    if (length != 4) {
      frame.skipValue();
      sb.append("null");
      return;
    }
    long daysPastCenter = (buffer.readInt() & 0xFFFFFFFFL) - 2147483648L;
    GregorianCalendar calendar = frame.frame.clock.newCalendar();
    calendar.clear();
    calendar.set(1970, 0, 1);
    calendar.add(Calendar.DAY_OF_YEAR, (int)daysPastCenter);
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH) + 1;
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    // pad the year with leading zeros to four digits
    sb.append("'0000");
    sb.setLength(sb.length() - String.valueOf(year).length());
    sb.append(year).append('-')
    .append(month < 10 ? "0" + month : Integer.valueOf(month)).append('-')
    .append(day < 10 ? "0" + day : Integer.valueOf(day)).append("'");
  }
}
