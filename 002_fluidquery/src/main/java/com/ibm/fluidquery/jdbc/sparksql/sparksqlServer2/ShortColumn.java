/*
 * Decodes one column of short values from a batched result packet. The values arrive either two or
 * four bytes wide. Advance at row 0 reads a header that declares the width, the row count, the
 * value bank, a null bitmap and two zero bytes from the fetcher's reader. Later rows index the
 * cached bank using the width stored in _width, so row 0 must be read before any other row of a
 * batch.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksql.MetadataFetcher;
import com.ibm.fluidquery.jdbc.sparksql.PacketReader;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.ValueCursor;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseShortColumn;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;

import java.sql.SQLException;

/**
 * Short column
 **/
public class ShortColumn extends BaseShortColumn implements ValueCursor {
  private static String revision = "$Revision: #3 $";

  MetadataFetcher owner;
  byte[] _values;
  /**
   * Holds the width byte read from the header, then the shift derived from it: 1 for two-byte
   * values and 2 for four-byte values.
   */
  int _width;
  byte[] _nulls;

  public ShortColumn(ConnectionContext connection, ColumnInfo colInfo) { 
    super(((SparkSQLImplConnection) connection.connection),  
          163);
    owner = connection.fetcher;
    _values = null;
    _width = 1;
  }

  @Override
  public int getLength(){
     return super.length; 
  }

  /**
   * Returns the batch row count on row 0 and 1 otherwise, after setting value and isNull for loc.
   */
  public int advance(int loc,boolean clear) throws SQLException { 
    PacketReader parser = owner.reader;
    int nRows = 1;
    short tmp;
    // On the first row, read the value bank (two or four bytes per value)
    // and the null bitmap of the batch
    if (0 == loc) {
      // Two second fields and two width codes are accepted, and the width byte is stored as it is
      // read. Any other value skips the packet and throws error 7001.
      if (12 != parser.readByte() ||
          (3 != (tmp = parser.readShort()) && 4 != tmp) ||
          15 != parser.readByte() ||
          1  != parser.readShort() ||
          (6 != (_width = parser.readByte()) && 8 != _width)) {
	((SparkSQLProtocolStatement) owner).skipToPacketEnd();
	throw owner.context.connection.errorFactory.create(7001);
      }

      // Width code 6 becomes shift 1 (two bytes per row), and width code 8 becomes shift 2 (four
      // bytes per row).
      _width =    (6 == _width ? 1 : 2);
      nRows = parser.readInt();   // get count of number of rows ( values )
       
      if (0 < nRows) {
        // With shift 1, 5 rows read 10 bytes. With shift 2, they read 20 bytes.
        _values = new byte[nRows<<_width];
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


    //    Set the value -- get the four or two byte group at loc
    //    from the values bank
    if (null != _values) {
      int p = (loc<<_width);
      
      // Two-byte values are assembled unsigned and then cast, so FF FE gives -2. For four-byte
      // values the cast keeps only the low 16 bits, so 00 01 00 05 gives 5.
      value = (short)
          (1 == _width 
            ? 
              // preform unsigned conversion -- this is an integer
              (((int) _values[p] & 0xff) << 8)  |
              ((int) _values[p+1] & 0xff)
	    :
              ((int) _values[p  ] << 24) |  
              (((int) _values[p+1] & 0xff) << 16) |
              (((int) _values[p+2] & 0xff) << 8)  |
               ((int) _values[p+3] & 0xff));

      // Null only when the value is zero and bit loc&7 of bitmap byte loc>>3 is set.
      isNull = (0 == value) && (loc>>3 < _nulls.length) && (0 != (_nulls[loc>>3] & (1 << (loc&0x07))));
	}
    else
      isNull = true;

    return nRows;
  }
}
