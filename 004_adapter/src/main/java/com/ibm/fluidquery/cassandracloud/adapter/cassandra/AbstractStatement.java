/*
 * Drives one statement over a Cassandra native-protocol connection. create picks the
 * implementation for protocol 2 or for any other protocol, and subclasses send the requests.
 * readResult parses a RESULT body into a row count, column count, paging state and the offset of
 * the first row. Rows are then walked inside the shared frame with beginRead, nextRow and next,
 * which only move the frame position. Values are read by the per-protocol codecs through reader,
 * and getStringValues reads a whole row as text.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.IntCodecV2;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.StatementExecutor;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary2.StringCodecV2;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.IntCodecV3;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.ProtocolV3Session;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3.StringCodecV3;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraFrame;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraMessage;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;
import com.ibm.fluidquery.cassandrautil.SessionContext;

import java.util.HashMap;
import java.util.Locale;

/**
 * One statement on a connection: it sends requests, keeps the rows of the last RESULT and its
 * paging state, and positions reader on a row. After a query, reading starts at the first row;
 * next ends the row being read and nextRow begins the next unread one.
 */
public abstract class AbstractStatement {

    /**
     * Returns one row from system.local, whose columns are the three versions in this order.
     */
    static final String VERSION_QUERY = "SELECT release_version, cql_version, native_protocol_version FROM system.local";
    /**
     * Each name's index is the consistency code of the native protocol, so "quorum" is code 4 and
     * "local_one" is code 10.
     */
    private static final String[] CONSISTENCIES = {"any", "one", "two", "three", "quorum", "all", "local_quorum",
        "each_quorum", "serial", "local_serial", "local_one"};

    protected final CassandraMessage message;
    protected final CassandraConnectionProperties options;
    /**
     * Shared with the codecs, which read values at its frame's position; the row methods move that
     * position.
     */
    public AbstractFrameReader reader;
    protected byte[] pagingState;
    protected int rowCount;
    protected int columnCount;
    /**
     * The frame offset of the row on which nextRow places reader.
     */
    private int rowStart;
    /**
     * Set once nextRow has begun the row at rowStart, so the following nextRow skips that row
     * first.
     */
    private boolean begun;
    /**
     * The offset just after rows_count, where the first row starts; beginRead returns here.
     */
    private int firstRow;

    protected AbstractStatement(CassandraMessage message, CassandraConnectionProperties options) {
        this.message = message;
        this.options = options;
    }

    public static AbstractStatement create(CassandraMessage message, CassandraConnectionProperties options) {
        // Protocol 2 gets StatementExecutor, and any other protocol number gets ProtocolV3Session.
        return message.protocol == 2 ? new StatementExecutor(message, options) : new ProtocolV3Session(message, options);
    }

    /** A statement positioned on the server's release, CQL and protocol versions. */
    public static AbstractStatement read(CassandraMessage message, CassandraConnectionProperties options) {
        AbstractStatement statement = create(message, options);
        statement.runQuery(VERSION_QUERY);
        return statement;
    }

    public static short parseConsistency(String name) {
        // Trims and lowercases the name, so " QUORUM " becomes "quorum" and returns 4. An unknown
        // name raises SqlException with SQLSTATE HY024, and the name must not be null.
        String key = name.trim().toLowerCase(Locale.ROOT);
        for (short i = 0; i < CONSISTENCIES.length; i++) {
            if (CONSISTENCIES[i].equals(key)) {
                return i;
            }
        }
        throw new SqlException(null, "Invalid consistency level: " + name, "HY024", 0);
    }

    /** Sends STARTUP; returns the opcode of the answer (READY, AUTHENTICATE, or 0 for ERROR). */
    public abstract Integer readOpcode();

    public abstract void authenticate(HashMap<String, String> info);

    /** Runs CQL text; returns the number of rows in its first page. */
    public abstract int runQuery(String cql);

    /** Reads the next page of the last query; returns its row count, 0 when none is left. */
    public abstract int fetchMore();

    public abstract CassandraResponseHandler newRowReader(SessionContext context, CassandraColumn column);

    public abstract CassandraResponseHandler newPagedReader(SessionContext context, CassandraColumn column, boolean ignoreCase);

    public abstract CassandraResponseHandler newMapReader(SessionContext context, CassandraColumn keyColumn, CassandraColumn valueColumn);

    public int runCounted(String cql) {
        return runQuery(cql);
    }

    protected int getPageSize() {
        // With null options the default fetch size is used, so such a statement still has a page
        // size.
        return options == null ? CassandraConnectionProperties.DEFAULT_FETCH_SIZE : options.getNativeFetchSize();
    }

    protected short consistencyFor(String cql) {
        if (options == null) {
            return CassandraConnectionProperties.DEFAULT_CONSISTENCY_CODE;
        }
        // Only the leading word decides. Text that starts with "select" in any case after
        // trimming, such as " Select * FROM t", uses the read consistency; everything else uses
        // the write consistency.
        return cql.trim().regionMatches(true, 0, "select", 0, 6) ? options.getReadConsistency() : options.getWriteConsistency();
    }

    /** Reads a RESULT body; for Rows, keeps the paging state and places reader on the first row. */
    protected int readResult() {
        CassandraFrame frame = reader.frame;
        // Cleared first so that a result which is not Rows leaves no stale row count or paging
        // state.
        rowCount = 0;
        pagingState = null;
        // Result kind 2 is Rows. Any other kind returns 0 and keeps columnCount and firstRow from
        // the previous Rows result.
        if (frame.readInt() != 2) {
            return 0;
        }
        int flags = frame.readInt();
        columnCount = frame.readInt();
        // Flag 0x02 (has more pages) means the paging state follows the column count.
        if ((flags & 0x02) != 0) {
            pagingState = frame.readValueBytes();
        }
        // Flag 0x04 (no metadata) means no column specs follow; otherwise they must be skipped to
        // reach the row count.
        if ((flags & 0x04) == 0) {
            // Flag 0x01 (global table spec) puts one keyspace and table name before all the
            // columns, instead of one pair per column.
            boolean global = (flags & 0x01) != 0;
            if (global) {
                frame.readString();
                frame.readString();
            }
            for (int i = 0; i < columnCount; i++) {
                if (!global) {
                    frame.readString();
                    frame.readString();
                }
                frame.readString();
                skipOption(frame);
            }
        }
        rowCount = frame.readInt();
        firstRow = frame.getPosition();
        beginRead();
        return rowCount;
    }

    private static void skipOption(CassandraFrame frame) {
        // Type ids follow the native protocol. 0x00 (custom) carries a class name; 0x20 (list) and
        // 0x22 (set) carry one element type; 0x21 (map) carries a key type and a value type; 0x30
        // (user type) carries a keyspace, a name and named field types; 0x31 (tuple) carries n
        // types. Other ids have nothing more to skip, and recursion covers nesting such as
        // map<text, list<int>>.
        int id = frame.readShort();
        switch (id) {
            case 0x00:
                frame.readString();
                break;
            case 0x20:
            case 0x22:
                skipOption(frame);
                break;
            case 0x21:
                skipOption(frame);
                skipOption(frame);
                break;
            case 0x30:
                frame.readString();
                frame.readString();
                for (int n = frame.readShort(); n > 0; n--) {
                    frame.readString();
                    skipOption(frame);
                }
                break;
            case 0x31:
                for (int n = frame.readShort(); n > 0; n--) {
                    skipOption(frame);
                }
                break;
            default:
                break;
        }
    }

    /** Places reader on the first row of the result. */
    public void beginRead() {
        rowStart = firstRow;
        // begun is cleared so that the first nextRow stays on this row instead of skipping it.
        begun = false;
        reader.frame.setPosition(rowStart);
    }

    /** Ends the row being read; reader moves to the start of the next row. */
    public void next() {
        CassandraFrame frame = reader.frame;
        // Starts from the row start, not the current position, so it works however many of the
        // row's values were already read.
        frame.setPosition(rowStart);
        for (int i = 0; i < columnCount; i++) {
            int length = frame.readInt();
            if (length > 0) {
                frame.skip(length);
            }
        }
        rowStart = frame.getPosition();
        begun = false;
    }

    /** Begins the next row not yet begun: the first one after a query or page, else the one after. */
    public void nextRow() {
        // After a query, the first nextRow stays on row 0 and the second skips row 0 to stand on
        // row 1. After next, begun is false, so the following nextRow does not skip again. Nothing
        // here checks rowCount, so callers stop after rowCount rows.
        if (begun) {
            next();
        }
        begun = true;
        reader.frame.setPosition(rowStart);
    }

    /** The values of the current row, read as text. */
    public String[] getStringValues() {
        // Reads columnCount consecutive values from the current position, so reader must be at the
        // row's start, as it is after nextRow. The frame ends past the row, and rowStart is
        // unchanged.
        String[] values = new String[columnCount];
        ValueFactory text = getStringFactory();
        for (int i = 0; i < columnCount; i++) {
            values[i] = (String) text.decode(reader);
        }
        return values;
    }

    /** Drops what is left of the last result, including further pages. */
    public void finishRequest() {
        // The frame and the row offsets are kept, so beginRead still returns to the first row of
        // the dropped result.
        pagingState = null;
        rowCount = 0;
    }

    public void close() {
        finishRequest();
    }

    public ValueFactory getStringFactory() {
        return message.protocol == 2 ? StringCodecV2.INSTANCE : StringCodecV3.INSTANCE;
    }

    public ValueFactory getIntegerFactory() {
        // Chosen by the same protocol rule as getStringFactory: protocol 2 uses the V2 codec, and
        // any other protocol uses the V3 codec.
        return message.protocol == 2 ? IntCodecV2.INSTANCE : IntCodecV3.INSTANCE;
    }

    /** A reader of a map column's entries, one column for keys and one for values. */
    public CassandraResponseHandler newReader(int protocol, CassandraColumn keyColumn, CassandraColumn valueColumn) {
        // Builds the map reader with the session context of this statement's message.
        return newMapReader(message.sessionContext, keyColumn, valueColumn);
    }

    /** Reads the collection value at reader with the handler, and returns its entry for key. */
    public Object readValue(CassandraColumn column, CassandraResponseHandler handler, Object key) {
        // The handler takes in the value at the frame's current position before convert looks up
        // key, so reader must stand on that column's value.
        handler.receiveResponse(reader.frame, column, true);
        return handler.convert(key);
    }
}
