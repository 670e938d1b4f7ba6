package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.BaseBuffer;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksqlbase.ConnectionHolder;
import com.ibm.fluidquery.jdbc.sparksqlbase.DoubleField;
import com.ibm.fluidquery.jdbc.sparksqlbase.ValueProbe;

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

public class IntValue extends DoubleField
    implements com.ibm.fluidquery.jdbc.sparksql.ValueCursor {

    private static String revision = "$Revision: #1 $";

    com.ibm.fluidquery.jdbc.sparksql.MetadataFetcher owner;
    
    public IntValue(com.ibm.fluidquery.jdbc.sparksql.ConnectionContext owner, ValueProbe probe) {
        super(((SparkSQLImplConnection)((ConnectionHolder)owner).connection).valueContext, 0xA5);
        this.owner = owner.metadataFetcher;
    }

    public IntValue(SparkSQLImplConnection owner, ValueProbe probe) {
        super(owner.valueContext, 0xA5);
        this.owner = owner.metadataFetcher;
    }

    @Override
    public int getLength() { return length; }

    public int advance(int howFar, boolean atMost) throws java.sql.SQLException {
        BaseBuffer c = owner.buffer;
        if ((byte) 12 != c.readByte() || (short) 0x06 != c.readShort()) {
            ((ServerMetadataFetcher) owner).skipToPacketEnd();
            throw owner.parent.connection.errors.errorFor(7001);
            }
        byte tag = c.readByte();
        if (0x04 == tag) {
            isNull = false;
            c.skip(2);
            super.value = c.readDouble();
            if (0 != c.readByte()) {
                ((ServerMetadataFetcher) owner).skipToPacketEnd();
                throw owner.parent.connection.errors.errorFor(7001);
                }
            } 
        else if ((byte) 0 == tag) {
            isNull = true;
            }
        else {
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
