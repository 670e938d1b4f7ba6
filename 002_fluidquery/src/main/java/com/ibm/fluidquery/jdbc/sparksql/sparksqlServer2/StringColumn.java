/*
 * Reads a character column from a batched result packet and decodes it to Java strings on demand.
 * Advance at row 0 reads a header, a row count, a length-prefixed byte array for each row, a null
 * bitmap and two zero bytes from the row source's reader. Each row, including row 0, then points
 * the inherited bytes and length at its cached array. getString decodes those bytes with the
 * connection's converter only when it is asked for them.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ByteStringColumn;
import com.ibm.fluidquery.jdbc.sparksql.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksql.PacketReader;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.ValueCursor;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.sparksqlutil.ErrorMessage;
import com.ibm.fluidquery.sparksqlutil.Converter;

import java.sql.SQLException;

/**
 * Treat a Sparksql String column as SQL string
 **/
public class StringColumn extends ByteStringColumn implements ValueCursor {
  private static String revision = "$Revision: #2 $";

  /**
   * Converter taken from the connection at construction. It turns the raw row bytes into text.
   */
  Converter decoder;
  /**
   * Row byte arrays for the current batch. An entry is null when its length prefix was zero or
   * less.
   */
  byte[][] _values;
  byte[] _nulls;

  /**
   * maxWidth is passed to the base column along with a fixed 160.
   */
  public StringColumn(ConnectionContext connection,
                      ColumnInfo colInfo, int maxWidth) {
    super(connection, 160, maxWidth);

    decoder = ((SparkSQLImplConnection) connection.connection).converter;
  }

  @Override
  public int getLength(){
     return length; 
  }

  @Override
  public int advance(int loc,boolean clear) throws SQLException { 
    PacketReader parser = rowSource.reader;
    int nRows = 1;
    // On the first row, read the value bank and the null bitmap of the batch
    if (0 == loc) {
      // Unexpected header fields skip the rest of the packet and raise error 7001.
      if (12 != parser.readByte() ||
          7  != parser.readShort() ||
          15 != parser.readByte() ||
          1  != parser.readShort() ||
          11 != parser.readByte()) {
	((SparkSQLProtocolStatement) rowSource).skipToPacketEnd();
	throw rowSource.context.connection.errorFactory.create(7001);
      }

      nRows = parser.readInt();   // get count of number of rows ( values )
       
      if (0 < nRows) {
        _values = new byte[nRows][];

        // The length prefixes must be read in sequence because each one gives the position of the
        // next. For example, lengths 3 and 0 consume 4+3 bytes and then 4 bytes.
        for(int i = 0; i < nRows; i++) {
          int len = parser.readInt();
          if (0 < len) {
            _values[i] = new byte[len];
            parser.readBytes(_values[i], 0, _values[i].length);

          } else
            _values[i] = null;
        }
      } else {
        _values = null;
      }

      if (11 != parser.readByte() ||
          2  != parser.readShort()) { 
	((SparkSQLProtocolStatement) rowSource).skipToPacketEnd();
	throw rowSource.context.connection.errorFactory.create(7001);
      }

      int len = parser.readInt();       // get length of nulls bitmap
      _nulls = new byte[0]; // no bitmap: no NULL in this batch
      if (0 < len) {
        _nulls = new byte[len];
         
        parser.readBytes(_nulls, 0, _nulls.length);
      }

      if (0 != parser.readByte() ||
          0 != parser.readByte()) {
	((SparkSQLProtocolStatement) rowSource).skipToPacketEnd();
	throw rowSource.context.connection.errorFactory.create(7001);
      }
    }

    //      Set the value -- get the string from the values bank
    if (null != _values) {
	  // A null entry only sets length to 0. The previous row's array stays in bytes but reads as
	  // empty.
	  if (_values[loc] != null) { 
	     length = _values[loc].length;
         bytes = _values[loc];
		}
	  else
      	length = 0; 	

      // An entry counts as null only if it is missing and its bitmap bit is set. A missing entry
      // with a clear bit gives an empty string.
      isNull = (null == _values[loc]) && (loc>>3 < _nulls.length) && (0 != (_nulls[loc>>3] & 1 << (loc&0x07)));
	}
    else
      isNull = true;

    return nRows;
  }

  @Override
  public String getString(int c, ErrorFactory f) throws SQLException {
    if (isNull)
      return null;
    try {
      return decoder.decode(bytes, 0, length);
    } catch (ErrorMessage e) {
      throw f.wrap(e);
    }
  }
}
