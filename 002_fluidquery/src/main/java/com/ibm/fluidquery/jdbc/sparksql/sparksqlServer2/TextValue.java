/*
 * Reads a variable-length character column from the row stream and decodes it to a String on
 * request. advance copies one frame's raw bytes into the reusable bytes buffer, growing it when a
 * value is longer, and records length and isNull. getString later decodes bytes[0..length) with
 * the connection's converter, held in source. Because decoding is deferred, each advance replaces
 * the undecoded bytes of the previous row, so text must be fetched before the next advance.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.PacketReader;
import com.ibm.fluidquery.jdbc.sparksql.ByteStringColumn;
import com.ibm.fluidquery.jdbc.sparksql.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.ValueCursor;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;

//-----------------------------------------------------------------------------
//
//  Class:          com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.TextValue
//
//  Interface Name: ValueCursor
//
//  Description:    Provides the mechanisms for using a character value
//                  received from a data source.
//
//  Base Class:     ByteStringColumn
/// @see ByteStringColumn
//
//-----------------------------------------------------------------------------

public class TextValue extends ByteStringColumn implements ValueCursor {

    private static String revision = "$Revision: #2 $";

    /**
     * owner.connection must be a SparkSQLImplConnection, because its converter becomes the decoder
     * for every getString call; length and 0xA0 go to ByteStringColumn.
     */
    public TextValue(ConnectionContext owner, ColumnInfo probe, int length) {
        super(owner, 0xA0, length);
        source = ((SparkSQLImplConnection)owner.connection).converter;
    }
      
    @Override
    public int getLength() { return length; }
        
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
        // Accepted frame: byte 12, type short 7, then tag 0x0B for a value or 0 for NULL; every
        // other path calls skipToPacketEnd and then throws 7001.
        if ((byte) 12 == c.readByte()  
            && (short) 0x07 == c.readShort()) {
            byte tag = c.readByte();
            if (0x0B == tag) {
                isNull = false;
                c.skipBytes(2);
                length = c.readInt();
                // Only a negative length is rejected; there is no upper bound, so any non-negative
                // length from the stream is accepted and allocated below.
                if (length < 0) {
                    ((SparkSQLProtocolStatement) rowSource).skipToPacketEnd();
                    throw rowSource.context.connection.errorFactory.create(7001);
                }
                // The buffer grows to exactly length and never shrinks: after a 500-byte value and
                // then a 20-byte one, bytes stays at 500 and only the first 20 are decoded.
                if (bytes.length < length) bytes = new byte[length];
                c.readBytes(bytes, 0, length);
                if (0 != c.readByte()) {
                    ((SparkSQLProtocolStatement) rowSource).skipToPacketEnd();
                     throw rowSource.context.connection.errorFactory.create(7001);
                }
            } else if ((byte) 0 == tag) {
                // length and bytes keep their previous contents; getString returns null before
                // looking at them.
                isNull = true;
            } else {
                ((SparkSQLProtocolStatement) rowSource).skipToPacketEnd();
                 throw rowSource.context.connection.errorFactory.create(7001);
            }
            // One zero byte must follow, and a second one only when atMost is true; otherwise the
            // frame is rejected.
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

    //-------------------------------------------------------------------------
    /// Converts the value data to a <code>String</code>.
    //
    //  Parameters:
    //      maxLength - not used here.
    //
    //  @return          The <code>String</code> representation of the value data.
    //-------------------------------------------------------------------------
    @Override
    public String getString(int maxLength, ErrorFactory f)
        throws java.sql.SQLException
    {
        // A null column returns null rather than an empty string; a non-null value of length 0
        // passes length 0 to decode.
        if (isNull) {
            return null;
        }
        try {
            return source.decode(bytes, 0, length);
        }
        catch (com.ibm.fluidquery.sparksqlutil.ErrorMessage ex) {
            // A converter failure is rethrown as whatever f.wrap builds from it, so the
            // ErrorMessage never escapes directly.
            throw f.wrap(ex);
        }
    }
}
