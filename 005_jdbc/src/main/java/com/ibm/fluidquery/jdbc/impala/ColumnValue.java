/*
 * Holds one column's raw value bytes and turns them into results. fetchValue has the connection's
 * RowDataReader fill a ColumnBuffer, copies its array and length into the inherited bytes and
 * byteLength, and marks the value null when it equals the four-byte null marker. getString widens
 * each byte to one char of the same code, 0 to 255.
 */
package com.ibm.fluidquery.jdbc.impala;

import com.ibm.fluidquery.impalautil.CharDecoder;
import com.ibm.fluidquery.jdbc.impalabase.BaseBytesValue;
import com.ibm.fluidquery.jdbc.impalabase.BaseImplConnection;
import com.ibm.fluidquery.jdbc.impalabase.BaseRequest;
import com.ibm.fluidquery.jdbc.impalabase.ConversionContext;

import java.sql.SQLException;

public abstract class ColumnValue extends BaseBytesValue implements ResultFetcher {

    private static String footprint = "$Revision$";
    public static int initialCapacity = 16;
    protected CharDecoder decoder;
    protected char[] charBuffer;
    /**
     * Starts out sharing its array with bytes; after each fetch bytes is taken back from it, so
     * the reader may swap in another array.
     */
    protected ColumnBuffer buffer = new ColumnBuffer();
    protected RowDataReader packetReader;

    public ColumnValue(ImpalaRequest driver, int type, int index) {
        super(((BaseImplConnection) (ImpalaImplConnection) ((BaseRequest) driver).connection).environment, type, index);
        buffer.data = bytes;
        buffer.length = byteLength;
        packetReader = driver.rowDataReader;

    }

    public ColumnValue(ImpalaImplConnection conn, int type, int index) {
        super(((BaseImplConnection) conn).environment, type, index);
        buffer.data = bytes;
        buffer.length = byteLength;
        packetReader = conn.rowDataReader;
    }

    @Override
    public int getType() {
        return typeCode;
    }

    /**
     * True only when the lengths match and every byte is equal, compared from the last byte back.
     */
    protected boolean matchesBytes(byte[] constValue) {
        int len = constValue.length;
        if (len == this.byteLength) {
            byte[] v = this.bytes;
            for (int i = len - 1; i >= 0; i--) {
                if (constValue[i] != v[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public String getString(int column, ConversionContext context) throws SQLException {
        if (isNull) {
            return null;
        }
        // charBuffer is kept across calls and replaced, at the byte array's length plus 16, when
        // too small.
        char[] cv = charBuffer;
        byte[] bv = bytes;
        if (null == cv) {
            cv = charBuffer = new char[bv.length];
        } else if (cv.length < bv.length) {
            cv = charBuffer = new char[bv.length + 16];
        }
        int len = byteLength;
        for (int i = 0; i < len; i++) {
            cv[i] = (char) (bv[i] & 0xFF);
        }
        return new String(cv, 0, len);
    }

    /**
     * With fetchAll the whole value is read and 0 is returned. Otherwise the result is
     * lengthOfPacket minus one more than readValue's return, e.g. 10 and 3 give 6.
     */
    public int fetchValue(int lengthOfPacket, boolean fetchAll) throws SQLException {
        int columnIndex;
        if (fetchAll) {
            columnIndex = 0;
            packetReader.readFullValue(buffer, lengthOfPacket);

        } else {
            columnIndex = lengthOfPacket - (packetReader.readValue(buffer, lengthOfPacket) + 1);
        }
        bytes = buffer.data;
        byteLength = buffer.length;
        // a four-byte value may be the wire's null marker
        if (4 == byteLength) {
            // Type code 159 is compared with ALTERNATE_NULL_VALUE and every other type with
            // NULL_VALUE.
            if (159 == this.typeCode) {
                this.isNull = matchesBytes(com.ibm.fluidquery.jdbc.impala.network.WireConstants.ALTERNATE_NULL_VALUE);
            } else {
                this.isNull = matchesBytes(com.ibm.fluidquery.jdbc.impala.network.WireConstants.NULL_VALUE);
            }
        } else {
            this.isNull = false;
        }
        return columnIndex;
    }
}
