package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraErrorMapper;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An IPv4 or IPv6 address, given as its text form.
 */
public class InetCodecV2 extends ScalarCodec {

    public static InetCodecV2 INSTANCE = new InetCodecV2(SHORT_LENGTHS);

    protected InetCodecV2(LengthReader lengths) {
        super(lengths);
    }

    @Override
    protected Object fromBytes(byte[] value) {
        if (value.length == 0) {
            return null;
        }
        try {
            return InetAddress.getByAddress(value).getHostAddress();
        } catch (UnknownHostException e) {
            throw CassandraErrorMapper.protocolError();
        }
    }

    @Override
    protected void appendLiteral(Object value, StringBuilder cql) {
        appendQuoted((String) value, cql);
    }
}
