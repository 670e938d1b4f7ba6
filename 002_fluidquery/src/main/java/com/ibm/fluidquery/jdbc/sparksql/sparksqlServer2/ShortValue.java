/*
 * Decodes one nullable SMALLINT column value per call from the owning fetcher's reader into the
 * short value and isNull fields of BaseShortColumn. Unlike the single-width columns, advance
 * accepts two type codes and two payload widths, storing either as a short. The constructors
 * register code 0xA3 and keep the fetcher. Every malformed frame leads to skipToPacketEnd on that
 * fetcher and then error 7001.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.PacketReader;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.ValueCursor;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseShortColumn;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;

//-----------------------------------------------------------------------------
//
//  Class:          com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.ShortValue
//
//  Interface Name: ValueCursor
//
//  Description:    Provides the mechanisms for using an integer (SMALLINT) value
//                  received from a data source.
//
//-----------------------------------------------------------------------------

public class ShortValue extends BaseShortColumn
    implements ValueCursor {

    private static String revision = "$Revision: #1 $";

    /**
     * Holds the reader for advance; on failure it is cast to SparkSQLProtocolStatement, so it must
     * be one.
     */
    com.ibm.fluidquery.jdbc.sparksql.MetadataFetcher owner;
        
    /**
     * owner.connection must be a SparkSQLImplConnection; the fetcher comes from the context.
     */
    public ShortValue(com.ibm.fluidquery.jdbc.sparksql.ConnectionContext owner, ColumnInfo probe) {
        super(((SparkSQLImplConnection)owner.connection), 0xA3);
        this.owner = owner.fetcher;
    }

    public ShortValue(SparkSQLImplConnection owner, ColumnInfo probe) {
        super(owner, 0xA3);
        this.owner = owner.fetcher;
    }

    @Override
    public int getLength() { return super.length; }

    public int advance(int howFar, boolean atMost) throws java.sql.SQLException {
        PacketReader c = owner.reader;

        // Frame starts with byte 12; unlike the other value readers, the type short is checked
        // separately below.
        if ((byte) 12 != c.readByte()) {
            ((SparkSQLProtocolStatement) owner).skipToPacketEnd();
            throw owner.context.connection.errorFactory.create(7001);
            }

        // the value may arrive as a 16-bit or a 32-bit field
        short valueType = c.readShort();
        // Type 3 or 4 is accepted, and it is not paired with the tag: either type code may carry
        // either payload width.
        if ((short) 0x03 != valueType && (short) 0x04 != valueType) {
            ((SparkSQLProtocolStatement) owner).skipToPacketEnd();
            throw owner.context.connection.errorFactory.create(7001);
            }

        byte tag = c.readByte();
        // Tag 0x06 carries a short that is stored as it is.
        if (0x06 == tag) {
            isNull = false;
            c.skipBytes(2);
            super.value = c.readShort();
            if (0 != c.readByte()) {
                ((SparkSQLProtocolStatement) owner).skipToPacketEnd();
                throw owner.context.connection.errorFactory.create(7001);
            }
        } else if (0x08 == tag) {
            isNull = false;
            c.skipBytes(2);
            // Tag 0x08 carries an int narrowed to its low 16 bits with no range check: 70000
            // becomes 4464 (70000 - 65536), and 40000 becomes -25536.
            super.value = (short)c.readInt();
            if (0 != c.readByte()) {
                ((SparkSQLProtocolStatement) owner).skipToPacketEnd();
                throw owner.context.connection.errorFactory.create(7001);
            }
        } else if ((byte) 0 == tag) {
            // NULL carries no payload; value keeps the previous row's short, so isNull must be
            // checked first.
            isNull = true;
        } else {
            ((SparkSQLProtocolStatement) owner).skipToPacketEnd();
            throw owner.context.connection.errorFactory.create(7001);
        }

        // A zero byte must follow the value, plus a second one when atMost is true; for example, a
        // null frame with atMost false is byte 12, short 3 or 4, byte 0, byte 0.
        if (0 != c.readByte() ||
            (atMost && (0 != c.readByte())))
            {
            ((SparkSQLProtocolStatement) owner).skipToPacketEnd();
            throw owner.context.connection.errorFactory.create(7001);
            }
        return 1;
    }
}
