/*
 * Holds a numeric column whose value arrives as character bytes and is converted on demand.
 * advance reads one frame from rowSource.reader into the inherited bytes buffer and records length
 * and isNull. The getters then parse that text, most of them through getDouble, which applies
 * Double.parseDouble to the getString result. A value can be read only after advance has filled
 * it, and each advance overwrites the buffer used by the previous row.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.PacketReader;
import com.ibm.fluidquery.jdbc.sparksql.ByteStringColumn;
import com.ibm.fluidquery.jdbc.sparksql.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;

//-----------------------------------------------------------------------------
//
//  Class:          com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.NumericValue
//
//  Description:    Provides the mechanisms for using a numeric value that is
//                  received from a data source as character data and
//                  converted on request.
//
//  Base Class:     ByteStringColumn
//
//-----------------------------------------------------------------------------

public class NumericValue extends ByteStringColumn {

    private static String revision = "$Revision: #1 $";

    /**
     * Reset to null at the start of every advance.
     */
    Exception lastError;   

    /**
     * Passes 40 to ByteStringColumn; advance never enlarges bytes, so a value longer than the
     * buffer the base class provides fails with error 7001.
     */
    public NumericValue(ConnectionContext owner, ColumnInfo probe) {
        super(owner, 0xAA, 40);
    }
    public NumericValue(SparkSQLImplConnection connection, ColumnInfo probe) {
        super(connection, 0xAA, 40);
    }
    
    /**
     * Uses toCopy's current value length rather than 40, and reaches the connection through
     * toCopy.rowSource.context, which must hold a SparkSQLImplConnection.
     */
    public NumericValue(NumericValue toCopy) {
        super((SparkSQLImplConnection) toCopy.rowSource.context.connection, 
            0xAA, 
            toCopy.length);
            
        // copy failures are ignored
        try { copyFrom(toCopy); } catch (Exception ex) { }
    }
      
    @Override
    public ColumnValue copy() throws java.sql.SQLException {
        return new NumericValue(this);
    }
        
    //-------------------------------------------------------------------------
    /// Reads the next value from the row stream.
    //
    //  Parameters:
    //      howFar -
    //          Number of positions to advance.
    //      atMost -
    //          Whether a second end marker must follow the value.
    //
    /// @return 1 when the value was read; a malformed stream throws.
    //-------------------------------------------------------------------------
    @Override
    public int advance(int howFar, boolean atMost) throws java.sql.SQLException {
        PacketReader c = rowSource.reader;

        lastError = null;

        // Accepted frame: byte 12, type short 7, then a tag. The nesting means every path either
        // returns 1 or calls skipToPacketEnd and then throws 7001.
        if ((byte) 12 == c.readByte()
            && (short) 0x07 == c.readShort()) {
            byte tag = c.readByte();
            if (0x0B == tag) {
                isNull = false;
                c.skipBytes(2);
                // length is read from the stream; a value such as -1, or 1000 against a 40-byte
                // buffer, is rejected here before any payload bytes are read.
                length = c.readInt();
                if (length < 0 || length > bytes.length) {
                    ((SparkSQLProtocolStatement) rowSource).skipToPacketEnd();
                    throw rowSource.context.connection.errorFactory.create(7001);
                }
                // Only bytes[0..length) is refilled, so bytes past length may still hold text from
                // an earlier row.
                c.readBytes(bytes, 0, length);
                if (0 != c.readByte()) {
                    ((SparkSQLProtocolStatement) rowSource).skipToPacketEnd();
                     throw rowSource.context.connection.errorFactory.create(7001);
                }
            } else if ((byte) 0 == tag) {
                // length and bytes keep their old contents for a null; every getter tests isNull
                // before using them.
                isNull = true;
            } else {
                ((SparkSQLProtocolStatement) rowSource).skipToPacketEnd();
                 throw rowSource.context.connection.errorFactory.create(7001);
            }
            // Trailer: one zero byte is always needed, and a second one only when atMost is true.
            if (0 == c.readByte()
                && (!atMost || 0 == c.readByte())) {
                return 1;
            } else {
                ((SparkSQLProtocolStatement) rowSource).skipToPacketEnd();
                throw rowSource.context.connection.errorFactory.create(7001);
            }
        } else {
            ((SparkSQLProtocolStatement) rowSource).skipToPacketEnd();
            throw rowSource.context.connection.errorFactory.create(7001);
        }
    }
    //-----------------------------------------------------------------------
    /// Converts the value data to a <code>java.math.BigDecimal</code>.
    //
    //  @return          The <code>java.math.BigDecimal</code> representation
    //                   of the value data.
    //-----------------------------------------------------------------------
    @Override
    public final java.math.BigDecimal getBigDecimal(ErrorFactory f)
        throws java.sql.SQLException
    {
        // Builds the BigDecimal from the text rather than from a double, so digits and scale
        // survive: "1.50" gives scale 2 and "0.1" stays exact. Text that is not a number throws
        // NumberFormatException.
        return isNull ? null : new java.math.BigDecimal(getString(-1, f));
    }
    
    //-----------------------------------------------------------------------
    /// Converts the value data to a <code>boolean</code>.
    //
    //  @return          <code>true</code> if the value data represents
    //                   a non-zero number, <code>false</code> otherwise.
    //-----------------------------------------------------------------------
    @Override
    public final boolean getBoolean(ErrorFactory f)
        throws java.sql.SQLException
    {
        // True for any text that parses to a nonzero double: "0.001" is true, while "0", "0.00"
        // and "-0" are false, because -0.0 == 0 in Java.
        return isNull ? false : (0 != getDouble(f));
    }
    
    //-----------------------------------------------------------------------
    /// Converts the value data to a <code>byte</code>.
    //
    //  @return          The <code>byte</code> representation of the value data.
    //-----------------------------------------------------------------------
    @Override
    public final byte getByte(ErrorFactory f)
        throws java.sql.SQLException
    {
        if (isNull) {
            return (byte) 0;
        }
        else {
            double d = getDouble(f);
            // The range test runs on the double before truncation: "127.9" throws 6104 because
            // 127.9 > 127, while "12.7" returns 12 and "-12.7" returns -12.
            if (d < -128 || d > 127) {
                throw f.create(6104, "22007");
            }
            return (byte) d;
	    }
    }
    
    //-----------------------------------------------------------------------
    /// Converts the value data to a <code>double</code>.
    //
    //  @return          The <code>double</code> representation of the value
    //                   data.
    //-----------------------------------------------------------------------
    @Override
    public double getDouble(ErrorFactory f)
        throws java.sql.SQLException
    {
        // getBoolean, getByte, getShort, getInt and getFloat all rely on this parse; non-numeric
        // text makes Double.parseDouble throw NumberFormatException, which is not converted to an
        // SQLException here.
        return isNull ? 0 : Double.parseDouble(getString(Integer.MAX_VALUE, f));
    }
    
    //-----------------------------------------------------------------------
    /// Converts the value data to a <code>float</code>.
    //
    //  @return          The <code>float</code> representation of the value
    //                   data.
    //-----------------------------------------------------------------------
    @Override
    public float getFloat(ErrorFactory f)
        throws java.sql.SQLException
    {
        // A narrowing cast with no error: magnitudes beyond float range become infinity, and other
        // values round to the nearest float.
        return isNull ? 0 : (float) getDouble(f);
    }
    
    //-----------------------------------------------------------------------
    /// Converts the value data to an <code>int</code>.
    //
    //  @return          The <code>int</code> representation of the value data.
    //-----------------------------------------------------------------------
    @Override
    public final int getInt(ErrorFactory f)
        throws java.sql.SQLException
    {
        if (isNull) {
            return 0;
        }
        else {
            double d = getDouble(f);
	        // Bounds are compared as doubles, so "2147483647" passes, while "2147483647.5" and
	        // "-2147483648.9" both throw 6104.
	        if (d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) {
                throw f.create(6104, "22007");
	        }
            return (int) d;
	    }
    }
    
    //-----------------------------------------------------------------------
    /// Converts the value data to a <code>long</code>.
    //
    //  @return          The <code>long</code> representation of the value data.
    //-----------------------------------------------------------------------
    @Override
    public final long getLong(ErrorFactory f)
        throws java.sql.SQLException
    {
        if (isNull) {
            return 0;
        }
        else {
            // Goes through the inherited wholeNumber instead of getDouble, so none of this class's
            // double parsing or range checks apply to longs.
            return wholeNumber(f);
	    }
    }
    
    //-----------------------------------------------------------------------
    /// Converts the value data to a <code>short</code>.
    //
    //  @return          The <code>short</code> representation of the value
    //                   data.
    //-----------------------------------------------------------------------
    @Override
    public final short getShort(ErrorFactory f)
        throws java.sql.SQLException
    {
        if (isNull) {
            return 0;
        }
        else {
            double d = getDouble(f);
            // Same rule with the range -32768 to 32767: "32767.1" throws 6104, and "-5.9" returns
            // -5.
            if (d < Short.MIN_VALUE || d > Short.MAX_VALUE) {
                throw f.create(6104, "22007");
            }
            return (short) d;
        }
    }
}
