package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.BaseBuffer;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.ValueCursor;
import com.ibm.fluidquery.jdbc.sparksqlbase.ConnectionHolder;
import com.ibm.fluidquery.jdbc.sparksqlbase.ShortField;
import com.ibm.fluidquery.jdbc.sparksqlbase.ValueProbe;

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

public class ShortValue extends ShortField
    implements ValueCursor {

    private static String revision = "$Revision: #1 $";

    com.ibm.fluidquery.jdbc.sparksql.MetadataFetcher owner;
        
    public ShortValue(com.ibm.fluidquery.jdbc.sparksql.ConnectionContext owner, ValueProbe probe) {
        super(((SparkSQLImplConnection)((ConnectionHolder)owner).connection).valueContext, 0xA3);
        this.owner = owner.metadataFetcher;
    }

    public ShortValue(SparkSQLImplConnection owner, ValueProbe probe) {
        super(owner.valueContext, 0xA3);
        this.owner = owner.metadataFetcher;
    }

    @Override
    public int getLength() { return super.length; }

    public int advance(int howFar, boolean atMost) throws java.sql.SQLException {
        BaseBuffer c = owner.buffer;

        if ((byte) 12 != c.readByte()) {
            ((ServerMetadataFetcher) owner).skipToPacketEnd();
            throw owner.parent.connection.errors.errorFor(7001);
            }

        // the value may arrive as a 16-bit or a 32-bit field
        short valueType = c.readShort();
        if ((short) 0x03 != valueType && (short) 0x04 != valueType) {
            ((ServerMetadataFetcher) owner).skipToPacketEnd();
            throw owner.parent.connection.errors.errorFor(7001);
            }

        byte tag = c.readByte();
        if (0x06 == tag) {
            isNull = false;
            c.skip(2);
            super.value = c.readShort();
            if (0 != c.readByte()) {
                ((ServerMetadataFetcher) owner).skipToPacketEnd();
                throw owner.parent.connection.errors.errorFor(7001);
            }
        } else if (0x08 == tag) {
            isNull = false;
            c.skip(2);
            super.value = (short)c.readInt();
            if (0 != c.readByte()) {
                ((ServerMetadataFetcher) owner).skipToPacketEnd();
                throw owner.parent.connection.errors.errorFor(7001);
            }
        } else if ((byte) 0 == tag) {
            isNull = true;
        } else {
            ((ServerMetadataFetcher) owner).skipToPacketEnd();
            throw owner.parent.connection.errors.errorFor(7001);
        }

        if (0 != c.readByte() ||
            (atMost && (0 != c.readByte())))
            {
            ((ServerMetadataFetcher) owner).skipToPacketEnd();
            throw owner.parent.connection.errors.errorFor(7001);
            }
        return 1;
    }
}
