/*
 * Decodes one column of doubles from a batched result packet, one row per advance call. Calling
 * advance with row 0 reads the whole column block from the fetcher's shared reader: a fixed
 * header, a row count, eight big-endian bytes per row, a second header with a null bitmap, then
 * two zero bytes. Calls for later rows only index the cached arrays. Row 0 must therefore come
 * first in every batch, and the reader must sit at the start of this column's block.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksql.MetadataFetcher;
import com.ibm.fluidquery.jdbc.sparksql.PacketReader;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.ValueCursor;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseDoubleColumn;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;

import java.sql.SQLException;

/**
 * Double column
 **/
public class DoubleColumn extends BaseDoubleColumn implements ValueCursor {
  private static String revision = "$Revision: #3 $";

  /**
   * Fetcher shared through the connection context. Its reader supplies the packet bytes, and it is
   * cast to SparkSQLProtocolStatement to skip a malformed packet.
   */
  MetadataFetcher owner;
  byte[] _values;
  byte[] _nulls;


  public DoubleColumn(ConnectionContext connection, ColumnInfo colInfo) { 
    super(((SparkSQLImplConnection) connection.connection),
          165);
    owner = connection.fetcher;
  }

  @Override
  public int getLength(){
     return length; 
  }

  /**
   * Returns the batch row count when loc is 0 and 1 otherwise. The value and isNull are left set
   * for row loc.
   */
  public int advance(int loc,boolean clear) throws SQLException { 
    PacketReader parser = owner.reader;
    int nRows = 1;
    // On the first row, read the value bank and the null bitmap of the batch
    if (0 == loc) {
      // On any header mismatch, the rest of the packet is skipped before error 7001 is thrown, so
      // the reader never stays inside a half-read block.
      if (12 != parser.readByte() ||
          6  != parser.readShort() ||
          15 != parser.readByte() ||
          1  != parser.readShort() ||
          4  != parser.readByte()) {
		((SparkSQLProtocolStatement) owner).skipToPacketEnd();
		throw owner.context.connection.errorFactory.create(7001);
      }

      nRows = parser.readInt();   // get count of number of rows ( values )
       
      if (0 < nRows) {
        // Eight bytes per row, so 100 rows read 800 bytes. A count of zero or less leaves no bank,
        // and every row then reads as null.
        _values = new byte[nRows<<3];
        parser.readBytes(_values, 0, _values.length);
      } else {
        _values = null;
      }

      if (11 != parser.readByte() ||
          2  != parser.readShort()) {
		((SparkSQLProtocolStatement) owner).skipToPacketEnd();
		throw owner.context.connection.errorFactory.create(7001);
      }

      int len = parser.readInt();       // get length of nulls bitmap
      _nulls = new byte[0]; // no bitmap: no NULL in this batch
      if (0 < len) {
        _nulls = new byte[len];
         
        parser.readBytes(_nulls, 0, _nulls.length);
      }

      if (0 != parser.readByte() ||
          0 != parser.readByte()) {
		((SparkSQLProtocolStatement) owner).skipToPacketEnd();
		throw owner.context.connection.errorFactory.create(7001);
      }
    }


    if (null != _values) {
      // Row 3 starts at byte 24. Its eight bytes are joined most significant first and
      // reinterpreted as IEEE double bits.
      int p = (loc<<3);

      value = Double.longBitsToDouble(
        ((long) _values[p  ] << 56) |
        ((long) (_values[p+1] & 0xff) << 48) |
        ((long) (_values[p+2] & 0xff) << 40) |
        ((long) (_values[p+3] & 0xff) << 32) |
        ((long) (_values[p+4] & 0xff) << 24) |
        ((long) (_values[p+5] & 0xff) << 16) |
        ((long) (_values[p+6] & 0xff) << 8)  |
        ((long)  _values[p+7] & 0xff));

      // A row is null only when its value is zero and bit loc&7 of bitmap byte loc>>3 is set, so
      // row 10 tests byte 1 with mask 4. Rows beyond the bitmap are never null.
      isNull = (0 == value) && (loc >> 3 < _nulls.length) && (0 != (_nulls[loc >> 3] & (1 << (loc & 0x07))));
	}
    else
      isNull = true;

    return nRows;
  }
}
