/*
 * Drives the request and response exchange on one connection. It picks the writer and cursor that
 * match message.protocol, starts each request with a fresh stream id, sends it, and loads the
 * whole response before the result is read. readOpcode sends STARTUP, authenticate answers a
 * challenge with credentials, and runQuery and fetchMore send QUERY frames that carry consistency,
 * page size and paging state. The row, paged and map readers handed to callers always come from
 * the binary3 package, whatever the protocol.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.AbstractStatement;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraColumn;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraConnectionProperties;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraErrorMapper;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraResponseHandler;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.ArrayValueReader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.ConditionalValueReader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.MapValueReader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.ProtocolWriter;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.ResponseCursor;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraMessage;
import com.ibm.fluidquery.cassandracloud.sql.CassandraException;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;
import com.ibm.fluidquery.cassandrautil.SessionContext;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

/**
 * Runs requests on a connection: STARTUP, AUTH_RESPONSE and QUERY with its consistency, page size
 * and paging state; reads READY, AUTHENTICATE, AUTH_SUCCESS, RESULT and ERROR. The frame layout
 * comes from the writer and cursor of the connection's protocol version.
 */
public class StatementExecutor extends AbstractStatement {

    private static final byte STARTUP = 1;
    private static final byte QUERY = 7;
    private static final byte RESULT = 8;
    private static final byte AUTH_RESPONSE = 15;
    private static final byte AUTH_SUCCESS = 16;
    private static final int FLAG_PAGE_SIZE = 0x04;
    private static final int FLAG_PAGING_STATE = 0x08;

    /**
     * Last stream id used; nextStreamId advances it before each request.
     */
    protected int streamId;
    private final RequestWriter writer;
    private final FrameReader cursor;
    private String query;
    private short consistency;

    public StatementExecutor(CassandraMessage message, CassandraConnectionProperties options) {
        super(message, options);
        // Version 2 uses this package's writer and frame reader, version 3 the binary3 ones, and
        // any other version the binary4 ones.
        if (message.protocol == 2) {
            writer = new RequestWriter(message);
            cursor = new FrameReader(message);
        } else if (message.protocol == 3) {
            writer = new ProtocolWriter(message);
            cursor = new ResponseCursor(message);
        } else {
            writer = new com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary4.ProtocolWriter(message);
            cursor = new com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary4.ResponseCursor(message);
        }
        // reader is inherited; pointing it at the cursor lets readResult parse the body that
        // finish loaded.
        reader = cursor;
    }

    protected int nextStreamId() {
        // Ids run 1 to 127 and then wrap to 0, because 128 masked with 0x7F is 0.
        return streamId = ++streamId & 0x7F;
    }

    private int begin(byte opcode) {
        int stream = nextStreamId();
        writer.writeHeader(opcode, stream);
        return stream;
    }

    /** Sends the frame and reads the whole response; an ERROR is thrown when asked. */
    private int finish(int stream, boolean throwErrors) {
        // Patches the body length before the frame is sent.
        writer.finishFrame();
        message.send();
        // Drops the previous response's bytes, so positions count from this frame's first byte and
        // bodyEnd lines up.
        cursor.frame.start();
        int kind = cursor.readKind(stream);
        // Loading up to bodyEnd takes the whole frame off the stream, so the next response never
        // starts among leftover body bytes of this one.
        cursor.frame.load(cursor.bodyEnd);
        if (kind == 0 && throwErrors) {
            try {
                // readKind stored the error code and message; the SqlException mapped from them is
                // rethrown wrapped in a CassandraException.
                CassandraErrorMapper.throwServerException(cursor.errorCode, cursor.errorMessage);
            } catch (SqlException e) {
                throw new CassandraException(e);
            }
        }
        return kind;
    }

    @Override
    public Integer readOpcode() {
        int stream = begin(STARTUP);
        // The STARTUP body is a one-entry string map asking for CQL version 3.0.0. Errors are not
        // thrown here, so the caller can inspect the returned opcode, such as READY or
        // AUTHENTICATE.
        writer.writeStringMap(Collections.singletonMap("CQL_VERSION", "3.0.0"));
        return finish(stream, false);
    }

    /** Answers an AUTHENTICATE with the username and password as a SASL PLAIN token. */
    @Override
    public void authenticate(HashMap<String, String> info) {
        int stream = begin(AUTH_RESPONSE);
        // A SASL PLAIN token: an empty authorization id, then the username and password, each
        // preceded by a zero byte and sent as [bytes].
        writer.writeBytes(("\0" + info.get("username") + "\0" + info.get("password")).getBytes(StandardCharsets.UTF_8));
        // finish has already thrown ERROR replies, so any other reply besides AUTH_SUCCESS, such
        // as a further challenge, is a protocol error.
        if (finish(stream, true) != AUTH_SUCCESS) {
            throw CassandraErrorMapper.protocolError();
        }
    }

    @Override
    public int runQuery(String cql) {
        // The query and its consistency are kept so fetchMore can resend the same statement for
        // later pages.
        query = cql;
        consistency = consistencyFor(cql);
        // A null paging state makes this request ask for the first page.
        pagingState = null;
        return sendQuery();
    }

    @Override
    public int fetchMore() {
        // The loop ends only when a send yields a positive result, in which case rowCount is
        // returned, or when pagingState becomes null, in which case 0 is returned.
        while (pagingState != null) {
            if (sendQuery() > 0) {
                return rowCount;
            }
        }
        return 0;
    }

    private int sendQuery() {
        int stream = begin(QUERY);
        writer.writeLongString(query);
        // The consistency follows the query string as a short, then comes the flags byte.
        message.writeShort(consistency);
        int pageSize = getPageSize();
        byte[] state = pagingState;
        // Example: page size 100 with a paging state gives flags 0x0C, followed by the int 100 and
        // then the state as [bytes]. Page size 0 with no state gives flags 0 and nothing more.
        message.writeByte((byte) ((pageSize > 0 ? FLAG_PAGE_SIZE : 0) | (state != null ? FLAG_PAGING_STATE : 0)));
        if (pageSize > 0) {
            message.writeInt(pageSize);
        }
        if (state != null) {
            writer.writeBytes(state);
        }
        // ERROR replies were already thrown by finish; any other opcode besides RESULT is a
        // protocol error.
        if (finish(stream, true) != RESULT) {
            throw CassandraErrorMapper.protocolError();
        }
        // readResult parses the loaded body through reader, which is this executor's cursor.
        return readResult();
    }

    @Override
    public CassandraResponseHandler newRowReader(SessionContext context, CassandraColumn column) {
        return new ArrayValueReader(context, column);
    }

    @Override
    public CassandraResponseHandler newPagedReader(SessionContext context, CassandraColumn column, boolean ignoreCase) {
        return new ConditionalValueReader(context, column, ignoreCase);
    }

    @Override
    public CassandraResponseHandler newMapReader(SessionContext context, CassandraColumn keyColumn,
            CassandraColumn valueColumn) {
        return new MapValueReader(context, keyColumn, valueColumn);
    }
}
