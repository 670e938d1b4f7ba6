/*
 * Decodes one nullable double column value per call from the owning fetcher's reader into the
 * value and isNull fields of BaseDoubleColumn. The constructors register the column with code 0xA5
 * and keep the fetcher. advance accepts only frames with byte 12, type short 6 and tag 0x04 or 0.
 * On any mismatch it calls skipToPacketEnd on the fetcher and then throws error 7001.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.PacketReader;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseDoubleColumn;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;

//-----------------------------------------------------------------------------
//
//  Class:          com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.IntValue
//
//  Interface Name: ValueCursor
//
//  Description:    Provides the mechanisms for using a value received from a
//                  data source.
//
//-----------------------------------------------------------------------------

public class IntValue extends BaseDoubleColumn
    implements com.ibm.fluidquery.jdbc.sparksql.ValueCursor {

    private static String revision = "$Revision: #1 $";

    /**
     * Reader source for advance, and the object cast to SparkSQLProtocolStatement on every failure
     * path, so it must be of that type.
     */
    com.ibm.fluidquery.jdbc.sparksql.MetadataFetcher owner;
    
    /**
     * owner.connection must be a SparkSQLImplConnection; the fetcher is taken from the context.
     */
    public IntValue(com.ibm.fluidquery.jdbc.sparksql.ConnectionContext owner, ColumnInfo probe) {
        super(((SparkSQLImplConnection)owner.connection), 0xA5);
        this.owner = owner.fetcher;
    }

    public IntValue(SparkSQLImplConnection owner, ColumnInfo probe) {
        super(owner, 0xA5);
        this.owner = owner.fetcher;
    }

    @Override
    public int getLength() { return length; }

    public int advance(int howFar, boolean atMost) throws java.sql.SQLException {
        PacketReader c = owner.reader;
        // Frame header: byte 12, then type short 6; the short is read only if the byte matched.
        if ((byte) 12 != c.readByte() || (short) 0x06 != c.readShort()) {
            ((SparkSQLProtocolStatement) owner).skipToPacketEnd();
            throw owner.context.connection.errorFactory.create(7001);
            }
        byte tag = c.readByte();
        // Tag 0x04 means a double follows; tag 0 means NULL with nothing after it except the
        // trailer.
        if (0x04 == tag) {
            isNull = false;
            c.skipBytes(2);
            // Value frame layout: byte 12, short 6, byte 0x04, two skipped bytes, the double, a
            // zero byte, then the trailer.
            super.value = c.readDouble();
            if (0 != c.readByte()) {
                ((SparkSQLProtocolStatement) owner).skipToPacketEnd();
                throw owner.context.connection.errorFactory.create(7001);
                }
            } 
        else if ((byte) 0 == tag) {
            // The previous row's double stays in value, so isNull is the only reliable null test.
            isNull = true;
            }
        else {
            ((SparkSQLProtocolStatement) owner).skipToPacketEnd();
            throw owner.context.connection.errorFactory.create(7001);
            }
        // One zero byte is always required, and a second one only when atMost is set; otherwise
        // the value is rejected.
        if (0 != c.readByte() ||
            (atMost && (0 != c.readByte())))
            {
            ((SparkSQLProtocolStatement) owner).skipToPacketEnd();
            throw owner.context.connection.errorFactory.create(7001);
            }
        return 1;
    }

}
