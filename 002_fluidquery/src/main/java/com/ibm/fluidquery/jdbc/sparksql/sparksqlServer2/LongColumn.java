/*
 * Decodes one column of 64-bit integers from a batched result packet. Advance at row 0 pulls the
 * whole block from the fetcher's reader: a header, a row count, an eight-byte big-endian bank, a
 * null bitmap and two zero bytes. Later rows of the batch only read the cached arrays, so a batch
 * must start at row 0 and the reader must be positioned at this column.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksql.MetadataFetcher;
import com.ibm.fluidquery.jdbc.sparksql.PacketReader;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.ValueCursor;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseLongColumn;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;

import java.sql.SQLException;

/**
 * Long column
 **/
public class LongColumn extends BaseLongColumn implements ValueCursor {
  private static String revision = "$Revision: #3 $";

  /**
   * Fetcher shared with the connection. Its reader feeds row 0, and its statement form skips bad
   * packets.
   */
  MetadataFetcher owner;
  byte[] _values;
  byte[] _nulls;

  public LongColumn(ConnectionContext connection, ColumnInfo colInfo) { 
    super(((SparkSQLImplConnection) connection.connection),  
          162);
    owner = connection.fetcher;
    _values = null;
  }

  @Override
  public int getLength(){
     return super.length; 
  }

  /**
   * Returns the batch row count for loc 0 and 1 otherwise. Value and isNull are updated for loc.
   */
  public int advance(int loc,boolean clear) throws SQLException { 
    PacketReader parser = owner.reader;
    int nRows = 1;
    // On the first row, read the value bank and the null bitmap of the batch
    if (0 == loc) {
      // The header differs from the integer header only in its second and fifth fields. A mismatch
      // skips to the packet end and throws error 7001.
      if (12 != parser.readByte() ||
          5  != parser.readShort() ||
          15 != parser.readByte() ||
          1  != parser.readShort() ||
          10 != parser.readByte()) {
		((SparkSQLProtocolStatement) owner).skipToPacketEnd();
		throw owner.context.connection.errorFactory.create(7001);
      }

      nRows = parser.readInt();   // get count of number of rows ( values )
       
      if (0 < nRows) {
        // Eight bytes per row: 4 rows read 32 bytes.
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

    //      Set the value -- get the eight byte group at loc
    //      from the values bank
    if (null != _values) {
      int p = (loc<<3);
      
      // Each byte is widened to long and masked except the first, which keeps the sign. Bytes 00
      // 00 00 00 00 00 01 00 give 256.
      value = ((long) _values[p  ] << 56) |
        (((long) _values[p+1] & 0xff) << 48) |
        (((long) _values[p+2] & 0xff) << 40) |
        (((long) _values[p+3] & 0xff) << 32) |
        (((long) _values[p+4] & 0xff) << 24) |
        (((long) _values[p+5] & 0xff) << 16) |
        (((long) _values[p+6] & 0xff) << 8)  |
         ((long) _values[p+7] & 0xff);

      // A zero value counts as null only when its bitmap bit is set. Row 0 uses byte 0, mask 1,
      // and row 8 uses byte 1, mask 1.
      isNull = (0 == value) && (loc>>3 < _nulls.length) && (0 != (_nulls[loc>>3] & (1 << (loc&0x07))));
	}
    else
      isNull = true;

    return nRows;
  }
}
