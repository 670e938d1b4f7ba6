/*
 * Reads a numeric column that arrives as strings and converts the text for numeric getters.
 * Advance at row 0 reads the column block from the row source's reader: a header, a count, and
 * then a length and bytes for each row, followed by a null bitmap and two zero bytes. Each later
 * row points the inherited bytes and length at its cached entry. The numeric getters all parse
 * that text, mostly through getDouble, and they check the range before narrowing.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ByteStringColumn;
import com.ibm.fluidquery.jdbc.sparksql.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksql.PacketReader;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Treat a Sparksql NUMERIC string column as numeric
 **/
public class NumericStringColumn extends ByteStringColumn{
	private static String revision = "$Revision: #3 $";

	/**
	 * One byte array per row of the batch. An entry is null when its length was zero or less.
	 */
	byte[][] _values;
	/**
	 * Null bitmap for the batch, least significant bit first. It is empty when none was sent.
	 */
	byte[] _nulls;

	public NumericStringColumn(ConnectionContext connection, ColumnInfo colInfo) {
		
		super(connection, 170, 40);
	}

	/**
	 * Copies another column's current state into a new instance that has that column's length.
	 */
	public NumericStringColumn(NumericStringColumn column) {
		super((SparkSQLImplConnection) column.rowSource.context.connection, 170, column.length);

		try {
			copyFrom(column);
		} catch (Exception e) {
			// a failed copy leaves the column in its initial state
		}
	}

	@Override
	public ColumnValue copy() throws SQLException {
		return new NumericStringColumn(this);
	}

	
  /**
   * The first row returns the batch size, and later rows return 1. Every row points bytes and
   * length at its cached entry.
   */
  @Override
  public int advance(int loc,boolean clear) throws SQLException { 
    PacketReader parser = rowSource.reader;
    int nRows = 1;
    // On the first row, read the value bank and the null bitmap of the batch
    if (0 == loc) {
      // A header mismatch skips the rest of the packet and throws error 7001.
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

        // Each row carries its own length prefix, so the reads must go in order. A zero length
        // stores null rather than an empty array.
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
	  // With a null entry only length is reset to 0. Bytes keeps the previous row's array, but a
	  // length of 0 makes it empty.
	  if (_values[loc] != null) { 
	     length = _values[loc].length;
         bytes = _values[loc];
		}
	  else
      	length = 0; 	

      // Null needs a missing entry and the row's bitmap bit. An empty entry with a clear bit reads
      // as an empty, non-null value.
      isNull = (null == _values[loc]) && (loc>>3 < _nulls.length) && (0 != (_nulls[loc>>3] & 1 << (loc&0x07)));
	}
    else
      isNull = true;

    return nRows;   }


	@Override
	public final BigDecimal getBigDecimal(ErrorFactory factory)
			throws java.sql.SQLException {
		if (isNull) {
			return null;
		}
		// Parses the whole string exactly, so "12.50" keeps its scale of 2. Text that is not
		// numeric makes the constructor throw.
		return new BigDecimal(getString(-1, factory));
	} // getBigDecimal

	@Override
	public final boolean getBoolean(ErrorFactory factory)
			throws java.sql.SQLException {
		if (isNull) {
			return false;
		}
		// True for any nonzero parsed value, so "0.00" gives false and "-3" gives true.
		return (0.0 != getDouble(factory));
	}// getBoolean

	@Override
	public final byte getByte(ErrorFactory factory)
			throws java.sql.SQLException {
		if (isNull) {
			return 0;
		}
		double value = getDouble(factory);

		// Values outside -128 to 127 throw 6104 with state 22007. Inside the range the cast drops
		// the fraction, so "12.9" gives 12.
		if (value < -128.0 || value > 127.0) {
			throw factory.create(6104, "22007");
		}
		return (byte) value;

	}// getByte

	@Override
	public double getDouble(ErrorFactory factory) throws java.sql.SQLException {
		if (isNull) {
			return 0;
		}
		// Text that Double.parseDouble rejects throws NumberFormatException, not SQLException.
		double d = Double.parseDouble(getString(Integer.MAX_VALUE, factory));
		return d;
	} // getDouble

	@Override
	public float getFloat(ErrorFactory factory) throws java.sql.SQLException {
		if (isNull) {
			return 0;
		}
		float f = (float) getDouble(factory);
		return f;

	} // getFloat


	@Override
	public final int getInt(ErrorFactory factory) throws java.sql.SQLException {
		if (isNull) {
			return 0;
		}
		double value = getDouble(factory);
		// The range check runs on the double before the cast, so "3000000000" throws while "-7.8"
		// gives -7.
		if (value < -2147483648.0 || value > 2147483647.0) {
			throw factory.create(6104, "22007");
		}
		int intVal = (int) value;
		return intVal;


	} // getInt

	@Override
	public final long getLong(ErrorFactory factory)
			throws java.sql.SQLException {
		if (isNull) {
			return 0;
		}
		// Unlike the other integer getters, this one relies on wholeNumber instead of going
		// through getDouble.
		return wholeNumber(factory);

	} // getLong

	@Override
	public final short getShort(ErrorFactory factory)
			throws java.sql.SQLException {
		if (isNull) {
			return 0;
		}
		double value = getDouble(factory);
		// Values outside -32768 to 32767 throw 6104, and values inside are truncated toward zero.
		if (value < -32768.0 || value > 32767.0) {
			throw factory.create(6104, "22007");
		}
		return (short) value;
	} // getShort

} // class NumericStringColumn
