/*
 * Runs MongoDB legacy wire-protocol exchanges over one shared Connection: queries with cursor
 * paging, writes checked through getLastError, and admin commands that list databases and
 * collections, read server settings and sample documents to infer columns. Each exchange sends a
 * message through sendCommand, which makes this session the connection's active reader.
 * readResponse then parses the reply header into batchSize, batchIndex and cursorId, and readRow
 * hands out documents, sending a getMore through fetchMore when the batch runs out while the
 * cursor is still open. Sessions share the connection, so a session about to send first makes the
 * previous active reader copy its unread reply bytes into a private overflow buffer, from which
 * that reader keeps reading. Most methods that start a new request call reset first, so cursor
 * state from an earlier request is not reused.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.AdapterErrors;
import com.ibm.fluidquery.mongodbcloud.adapter.BatchRequest;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.NativeMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.IntConverter;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.KeyRange;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.LongConverter;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoColumn;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBMetaObject;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBReader;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDbErrorFactory;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.ServerSettings;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.StatsCollector;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.StringConverter;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.BsonOutput;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.Connection;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.InputBuffer;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.OverflowBuffer;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.schemainfo.DocumentTable;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.schemainfo.NormalizedNode;
import com.ibm.fluidquery.mongodbcloud.adapter.query.Query;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.CatalogSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.ColumnDefinition;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.ColumnSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.IndexSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.MappedSchema;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbutil.UtilException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements ColumnDefinition, so schema tooling can list databases, collections and sampled
 * columns through this session; the fields below hold the state of the request in progress.
 */
public class WireProtocolSession implements ColumnDefinition {

    /**
     * Shared with other sessions; its activeReader field names the session whose reply currently
     * occupies the connection's input.
     */
    public Connection connection;
    /**
     * Number of documents in the reply batch being read, set by readResponse; readRow compares
     * batchIndex against it to decide whether a getMore is needed.
     */
    int batchSize;
    /**
     * Documents already handed out from the current batch; readResponse sets it back to 0 for
     * every new reply.
     */
    int batchIndex;
    /**
     * Post-incremented on every send, so right after a send the id carried by that message is
     * requestId - 1, which is the value passed to readResponse.
     */
    int requestId = 0;
    /**
     * Server cursor of the current result; 0 means no further batch exists, so readRow stops,
     * fetchMore returns 0 and closeCursor sends nothing.
     */
    long cursorId;
    /**
     * Bytes exposed by the last sent message's getBytes, or the namespace copied out of a cursor
     * reply; fetchMore passes them to GetMoreMessage.
     */
    byte[] buffer;
    MongoDBSession session;
    Query query;
    /**
     * Private copy of reply bytes, filled when another session takes the connection or when
     * first-batch documents are extracted; created once and reset when reused.
     */
    OverflowBuffer overflow = null;
    /**
     * Source of rows: the connection input while this session is the active reader, or overflow
     * once its unread bytes were copied aside.
     */
    public InputBuffer stream;
    protected MongoDbErrorFactory errorFactory;
    private StatsCollector listener;
    /**
     * queryMode is set when the query carries a KeyRange tag; aggregateMode makes readResponse
     * read a command reply holding a cursor; hasHaving lets an empty aggregate result stand
     * instead of failing.
     */
    public boolean queryMode;
    private boolean aggregateMode;
    public boolean hasHaving;

    /**
     * Bytes of the wire-protocol message header (length, request id, response-to and op code, four
     * bytes each), added to the body size to give the length word.
     */
    private static int HEADER_SIZE = 16;
    /**
     * Field names are kept as raw bytes so DocumentReader.findField can compare them with BSON
     * element names without decoding strings.
     */
    private static final byte[] ERR_FIELD = {'$', 'e', 'r', 'r'};
    private static final byte[] DATABASES_FIELD = {'d', 'a', 't', 'a', 'b', 'a', 's', 'e', 's'};
    private static final byte[] NAME_FIELD = {'n', 'a', 'm', 'e'};
    private static final byte[] CURSOR_FIELD = {'c', 'u', 'r', 's', 'o', 'r'};
    private static final byte[] ID_FIELD = {'i', 'd'};
    private static final byte[] FIRST_BATCH_FIELD = {'f', 'i', 'r', 's', 't', 'B', 'a', 't', 'c', 'h'};
    private static final byte[] NS_FIELD = {'n', 's'};
    private static final byte[] VERSION_FIELD = {'v', 'e', 'r', 's', 'i', 'o', 'n'};
    private static final byte[] SET_NAME_FIELD = {'s', 'e', 't', 'N', 'a', 'm', 'e'};
    private static final byte[] IS_MASTER_FIELD = {'i', 's', 'm', 'a', 's', 't', 'e', 'r'};
    private static final byte[] MSG_FIELD = {'m', 's', 'g'};
    private static final byte[] PRIMARY_FIELD = {'p', 'r', 'i', 'm', 'a', 'r', 'y'};
    private static final byte[] SECONDARY_FIELD = {'s', 'e', 'c', 'o', 'n', 'd', 'a', 'r', 'y'};
    private static final byte[] HOSTS_FIELD = {'h', 'o', 's', 't', 's'};
    private static final byte[] MAX_MESSAGE_SIZE_FIELD = {'m', 'a', 'x', 'M', 'e', 's', 's', 'a', 'g', 'e', 'S', 'i', 'z', 'e', 'B', 'y', 't', 'e', 's'};
    private static final byte[] MAX_BSON_OBJECT_SIZE_FIELD = {'m', 'a', 'x', 'B', 's', 'o', 'n', 'O', 'b', 'j', 'e', 'c', 't', 'S', 'i', 'z', 'e'};
    private static final byte[] MAX_WIRE_VERSION_FIELD = {'m', 'a', 'x', 'W', 'i', 'r', 'e', 'V', 'e', 'r', 's', 'i', 'o', 'n'};
    protected static final byte[] OK_FIELD = {'o', 'k'};
    private static final byte[] ERROR_FIELD = {'e', 'r', 'r'};
    protected static final byte[] CODE_FIELD = {'c', 'o', 'd', 'e'};
    private static final byte[] CONNECTION_ID_FIELD = {'c', 'o', 'n', 'n', 'e', 'c', 't', 'i', 'o', 'n', 'I', 'd'};
    private static final byte[] WTIMEOUT_FIELD = {'w', 't', 'i', 'm', 'e'};
    private static final byte[] N_FIELD = {'n'};
    protected static final byte[] ERRMSG_FIELD = {'e', 'r', 'r', 'm', 's', 'g'};
    /**
     * Reusable slice over the current element name in readDocumentFields; lookups use it so that a
     * key is copied only for a name not seen before. listColumns creates it on first use.
     */
    private ByteSlice fieldNameCache;

    /**
     * Same as the two-argument constructor, plus a StatsCollector that reset clears and
     * closeCursor fills with the batch size.
     */
    public WireProtocolSession(MongoDBSession session, Connection connection, StatsCollector listener) {
        this(session, connection);
        this.listener = listener;
    }

    /**
     * Takes the error factory from the session and starts on the connection's current input;
     * nothing is sent here.
     */
    public WireProtocolSession(MongoDBSession session, Connection connection) {
        this.connection = connection;
        this.session = session;
        this.errorFactory = session.getErrorFactory();
        stream = this.connection.getInput();
    }

    public int readSchemaRow(String[] out) throws SqlException {
        throw new SqlException(null, "readSchemaRow not yet implemented", "HY000", -1);
    }

    /**
     * Reads the next document into reader, sending a getMore first when the batch is used up but
     * the cursor is open. When both are exhausted it returns without touching reader, so callers
     * detect the end by checking batchIndex, batchSize and cursorId themselves.
     */
    public void readRow(DocumentReader reader) throws SqlException {
        if (batchIndex < batchSize) {
            stream.readInto(reader);
            batchIndex++;
        } else if (cursorId != 0) {  // time to fetch more rows from the server
            // fetchMore runs readResponse, which sets batchIndex to 0 and batchSize to the getMore
            // count, so the increment below counts the first document of the new batch.
            fetchMore();
            stream.readInto(reader);
            batchIndex++;
        }
    }

    /**
     * Records batchSize in the listener even when no cursor is open, then asks the server to drop
     * an open cursor; sendMessage is used because a kill-cursors message gets no reply to read.
     */
    public void closeCursor() throws SqlException {
        if (null != listener) {
            listener.nativeRows = batchSize;
        }
        if (cursorId == 0) {
            return;
        }
        KillCursorsMessage killMessage = new KillCursorsMessage();
        killMessage.addCursorId(cursorId);
        sendMessage(killMessage);
    }

    /**
     * Resets an already-used request for re-submission
     */
    protected void reset() {
        // batchSize is left as it is, since the next readResponse overwrites it; clearing cursorId
        // keeps readRow from sending a getMore for an earlier request's cursor.
        query = null;
        batchIndex = 0;
        buffer = null;
        cursorId = 0;
        if (null != listener) {
            listener.reset();
        }
    }

    /**
     * Prepare to send bytes to the server. This writes header information to the stream.
     *
     * @throws SqlException
     */
    protected void sendCommand(Message message) throws SqlException {
        // The connection's input must be free before writing: a reply this session left unread is
        // thrown away, while another session's unread reply is moved into that session's overflow
        // buffer so it can still read it.
        if (connection.activeReader != null) {
            if (this == connection.activeReader)
            {
                stream.discard();
            } else {
                connection.activeReader.bufferOverflow();
            }
        }
        // The session claims the input, and stream is fetched again because an earlier
        // bufferOverflow may have pointed it at the overflow copy.
        connection.activeReader = this;
        stream = connection.getInput();

        // allow re-using the message if desired
        byte[] bytes = message.getBytes();
        // Keeps the message's bytes, such as the collection name that fetchMore later hands to
        // GetMoreMessage; a null result leaves the previous buffer in place.
        if (null != bytes) {
            buffer = bytes;
        }
        BsonOutput output = connection.getOutput();
        // For a body of 84 bytes the length word is 16 + 84 = 100. With requestId at 7 the message
        // carries 7 and the field becomes 8, so the caller reads the reply with requestId - 1.
        output.writeLength(HEADER_SIZE + message.getSize());
        output.writeInt(requestId++);
        output.writeInt(-1);

        message.writeTo(output);
        output.flush();

        // Readies the input for the reply that follows this command.
        stream.prepare();
    }

    /**
     * Writes a message without claiming the input or readying it for a reply; used for inserts,
     * batches and cursor kills, whose outcome, if any, is read through a later sendCommand
     * exchange.
     */
    private final void sendMessage(Message message) throws SqlException {
        // allow re-using the message if desired
        byte[] bytes = message.getBytes();
        if (null != bytes) {
            buffer = bytes;
        }
        BsonOutput output = connection.getOutput();
        output.writeLength(HEADER_SIZE + message.getSize());
        output.writeInt(requestId++);
        output.writeInt(-1);

        message.writeTo(output);
        output.flush();
    }

    // this method is called from another BSON object on the same connection
    public void bufferOverflow() throws SqlException {
        // With limit 512 and position 200, 312 bytes are still buffered; the second value counts
        // reply bytes not yet read from the socket.
        int bytes = stream.limit - stream.position;  // # of bytes remaining in buffer
        int more = stream.ioLimit - stream.ioPosition;  // # of bytes remaining on wire

        // Nothing left unread, so the connection is released and this session goes back to the
        // connection input.
        if (0 == bytes && 0 == more) {
            connection.activeReader = null;
            stream = connection.getInput();
            return; // nothing to do
        }

        if (null == overflow) {
            overflow = new OverflowBuffer(connection, 24);
        } else {
            overflow.reset();
        }
        // The copy takes over the wire position, so it knows how many bytes of this reply are
        // still to come.
        overflow.ioLimit = stream.ioLimit;
        overflow.ioPosition = stream.ioPosition;

        // Buffered bytes go to the start of the copy first and bytes still on the wire are
        // appended after them, which keeps the reply in order.
        if (bytes > 0)  // read bytes remaining in current buffer
        {
            // source, sourceIndex, target, targetIndex, length
            System.arraycopy(stream.bytes, stream.position, overflow.bytes, 0, bytes);
            overflow.limit = bytes;
        }
        if (more > 0) // read bytes remaining from wire
        {
            overflow.append(stream.extra, more);
        }

        // Releases the connection for the calling session; later rows of this session are read
        // from the private copy.
        connection.activeReader = null;
        stream = overflow;
    }

    /**
     * Sends a query to the server.
     *
     * @param query The query to run
     * @return Number of documents returned
     * @throws SqlException
     */
    public int executeQuery(Query query) throws SqlException {
        // reset clears the cursor, buffer and batch index from any earlier request before the new
        // query is sent.
        reset();
        this.query = query;

        long messageTime = 0;
        int returnCount = 0;
        boolean messageStatus = false;

        if (session.messageBuilder.isEnabled()) {
            messageTime = System.currentTimeMillis();
        }

        try {
            queryMode = false;
            aggregateMode = false;  // whether the reply is read as an aggregate command result
            hasHaving = false;      // true if the query has a HAVING clause

            // A KeyRange tag switches to query mode. Servers at version 2.6 or later also get
            // aggregateMode, so readResponse expects a command result with a cursor, and an end
            // key sets hasHaving, which lets an empty aggregate result through.
            if (null != query) {
                Object keyRangeObject = query.getTag();
                if (keyRangeObject != null) {
                    KeyRange keyRange = (KeyRange) keyRangeObject;
                    queryMode = true;
                    if (session.getServerState().getVersionNumber() >= ServerSettings.VERSION_2_6) {
                        aggregateMode = true;  // use the 2.6+ aggregate syntax
                    }
                    if (keyRange.getEndKey() != null) {
                        hasHaving = true;  // the query has a HAVING clause and expects no rows if none are found
                    }
                }
            }
            // sendCommand increments requestId after writing it, so the reply to this message is
            // matched with requestId - 1.
            sendCommand(new OpQueryMessage(session, query, queryMode));
            returnCount = readResponse(requestId - 1);
        } finally {
            // A nonzero start time means message logging was enabled when the call began; the
            // entry is written in finally so it also appears when the send or read throws.
            if (messageTime != 0) {
                session.messageBuilder.start(messageStatus, messageTime)
                    .put("cursorID", cursorId).put("fetchSize", session.getBatchLimit())
                    .put("count", returnCount).end("BSONRequest.executeQuery");
            }
        }
        return returnCount;
    }

    /**
     * The insert goes out through sendMessage, which expects no reply; checkWriteResult then sends
     * its own command and reads that reply, so a failed insert surfaces as an exception from
     * there.
     */
    public void executeCommand(BatchRequest request) throws SqlException {
        reset();
        // The insert gets no reply of its own. getLastError, run on the database of the table,
        // reports its outcome.
        sendMessage(new InsertMessage(session, request));
        checkWriteResult(request.table.getMetadata().getRecord().getName());
    }

    /**
     * Sends the message once for each entry of rows and checks the write result after each send,
     * so a failing write throws before the remaining sends.
     */
    public void executeCommands(BatchRequest request) throws SqlException {
        reset();
        BatchRows message = new BatchRows(session, request);
        for (int i = 0; i < message.rows.length; ++i) {
            sendMessage(message);
            checkWriteResult(request.table.getMetadata().getRecord().getName());
        }
    }

    /**
     * Same pattern as executeCommands, with one send and one getLastError check for each entry of
     * counts.
     */
    public void executeBatch(BatchRequest request) throws SqlException {
        reset();
        BatchCounts message = new BatchCounts(session, request);
        for (int i = 0; i < message.counts.length; ++i) {
            sendMessage(message);
            checkWriteResult(request.table.getMetadata().getRecord().getName());
        }
    }

    /**
     * Reads the admin information from MongoDB
     *
     * @throws SqlException
     */
    public void loadAdminInfo(String filter) throws SqlException {
        // Runs only while the session's authentication mode is still undetermined (null); once
        // set, later calls do nothing.
        if (null == session.getAuthEnabled()) {    // already determined AUTH mode?
            OpQueryMessage queryMessage = new OpQueryMessage(session);
            queryMessage.setupCollectionStats(filter);
            sendCommand(queryMessage);

            // The header is read directly, without checkQueryFailure, so a failing reply still
            // sets batchSize and cursorId and its first document is examined below.
            stream.prepareReply(1, requestId - 1);
            ReplyHeader replyHeader = new ReplyHeader(stream, errorFactory);
            batchIndex = 0;
            batchSize = replyHeader.getNumberReturned();
            cursorId = replyHeader.getCursorId();

            DocumentReader reader = new DocumentReader();
            readRow(reader);

            // An empty first document means authentication is off. An $err field decides by
            // isAuthenticationFailure on its text, and any other document also means off.
            if (0 == reader.fields.length) {
                session.setAuthEnabled(false);
            } else {
                byte[] buffer = reader.getBuffer();
                int[] field = null;
                if (null != (field = reader.findField(ERR_FIELD))) {
                    String errorMessage = new String(buffer, field[1], field[2]);
                    session.setAuthEnabled(MongoDbErrorFactory.isAuthenticationFailure(errorMessage));
                } else {
                    session.setAuthEnabled(false);
                }
            }
        }
    }

    /**
     * True only when the ok field exists, is typed as a BSON double (type 1) and its eight value
     * bytes equal 1.0; an int32 or boolean ok, any other double, or a missing field all return
     * false.
     */
    protected boolean isOkReply(byte[] buffer, int[] field) {
        if (null != field && 1 == buffer[field[0]]) {
            byte[] doubleOneBytes = {0, 0, 0, 0, 0, 0, -16, 63}; // 8 bytes of 1.0 in double format
            for (int i = 0; i < 8; ++i) {
                if (buffer[field[1] + i] != doubleOneBytes[i]) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Process the response from MongoDB up until the first batch and set cursor ID, if necessary.
     * <p>
     * If "aggregateMode" is set, the reply is read as an aggregate command result holding a cursor; a failed or
     * unexpectedly empty result throws so that the query can be re-executed using a different strategy.
     *
     * @param requestId ID of the original command sent to MongoDB
     * @return Number of documents returned
     * @throws SqlException
     */
    protected int readResponse(int requestId) throws SqlException {
        // Matches the reply to the given request id, lets the header report a query failure, then
        // starts a new batch at index 0.
        stream.prepareReply(1, requestId);
        ReplyHeader replyHeader = new ReplyHeader(stream, errorFactory);
        replyHeader.checkQueryFailure(stream, errorFactory);
        batchIndex = 0;
        batchSize = replyHeader.getNumberReturned();

        // aggregateMode is cleared before readRow and fetchMore because fetchMore re-enters
        // readResponse, which must then take the plain path and read the cursor id from the reply
        // header.
        if (aggregateMode) {
            aggregateMode = false;
            // The reply's single document is the command result; with an empty batch nothing is
            // read and the method returns 0.
            if (0 < batchSize) {
                String explanation = "";
                DocumentReader reader = new DocumentReader();

                readRow(reader);
                byte[] buffer = reader.getBuffer();

                // On ok, the reader is narrowed to the cursor subdocument, where the id, ns and
                // firstBatch fields are looked up.
                if (isOkReply(buffer, reader.findField(OK_FIELD))) {
                    reader.setRange(buffer, reader.findField(CURSOR_FIELD));
                    int[] field = reader.findField(ID_FIELD);

                    if (null == field) {
                        // Executed the query, but didn't get a cursor ID back. Return an error to the user.
                        field = reader.findKey(MongoDBReader.errmsgKey, (MongoColumn) null);
                        String message = "";
                        if (field != null) {
                            message = StringConverter.INSTANCE.getValue(reader.getBuffer(), field, session.getClient(), session, null, null);
                        }

                        Logger logger = session.getLogger();
                        if (logger.isLoggable(Level.FINE)) {
                            field = reader.findKey(MongoDBReader.codeKey, (MongoColumn) null);
                            int errorCode = 0;
                            if (field != null) {
                                errorCode = IntConverter.INSTANCE.getValue(reader.getBuffer(), field, session.getClient(), session, null, null);
                            }
                            logger.logp(Level.FINE, logger.getName(), "MongoDBReader.read()", "The aggregation framework request sent to the server resulted in a reply containing the following error: \"" + message + ", code:" + errorCode + "\". Re-executing the query using a different strategy...");
                        }

                        // Decrement the feature usage levels of this query.
                        if (null != query) {
                            if (query.usesJoin) {
                                int joinLevel = session.getJoinLevel();
                                session.setJoinLevel(joinLevel - 1);
                            }
                            if (query.usesOrder) {
                                int orderLevel = session.getOrderLevel();
                                session.setOrderLevel(orderLevel - 1);
                            }
                            if (query.usesGroup) {
                                int groupLevel = session.getGroupLevel();
                                session.setGroupLevel(groupLevel - 1);
                            }
                        }
                        // The error carries code 9548 and the server's errmsg, or an empty text
                        // when there is none, so the caller can retry with another strategy.
                        throw AdapterErrors.failedAggregateWithMessage(9548, message);
                    } else {
                        // The cursor id is a BSON int64 read at the value offset of the id field.
                        cursorId = DocumentReader.readInt64(buffer, field[1]);

						/*
                         * Create a buffer to hold the collection name from the namespace string. This is used by
						 * GetMoreMessage to read again from the collection later on.
						 */
                        field = reader.findField(NS_FIELD);
                        // ns is a BSON string whose value starts with a 4-byte length and ends
                        // with a NUL. For "db.c" the value is 9 bytes, so copying from field[1] +
                        // 4 for 9 - 5 = 4 bytes yields just the name.
                        this.buffer = new byte[field[2] - 5];
                        System.arraycopy(buffer, field[1] + 4, this.buffer, 0, field[2] - 5);
                    }
                    boolean noResults = false;
                    // Rows the reply already holds in cursor.firstBatch are read first. Otherwise,
                    // after fetchMore, batchSize is the count from the getMore reply, so zero here
                    // means the first batch came back empty. A cursor id of 0 counts as no rows at
                    // all.
                    int firstBatch = (null != field) ? loadFirstBatch(buffer, reader.findField(FIRST_BATCH_FIELD)) : 0;
                    if (0 < firstBatch) {
                        batchSize = firstBatch;
                        batchIndex = 0;
                    } else if (0L != cursorId) {
                        fetchMore();
                        if (0 == batchSize) {
                            noResults = true;
                        }
                    } else {
                        noResults = true;
                    }

                    // No rows at all: without a HAVING clause this throws so the query is re-run
                    // differently; with one, the empty result is returned as is.
                    if (noResults) {
                        Logger logger = session.getLogger();
                        if (!hasHaving) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.logp(Level.FINE, logger.getName(), "MongoDBReader.read()", "The aggregation framework request sent to the server resulted in no rows returned. The query did NOT include a HAVING clause, so an empty result set is unexpected. Re-executing the query using a different strategy...");
                            }
                            throw AdapterErrors.failedAggregateEmpty(9548);
                        }
                        if (logger.isLoggable(Level.FINE)) {
                            logger.logp(Level.FINE, logger.getName(), "MongoDBReader.read()", "The aggregation framework request sent to the server resulted in no rows returned. The query DID include a HAVING clause, so an empty result set is valid.");
                        }
                        batchSize = 0;  // Return an empty result set.
                    }
                } else {
                    int[] field;
                    // A command that is not ok throws when errmsg is present and not BSON null,
                    // except that "need to login" is ignored on servers older than 2.4.
                    if (null != (field = reader.findField(ERRMSG_FIELD)) && 10 != buffer[field[0]]) {  // type != NULL?
                        String message = new String(buffer, field[1] + 4, field[2] - 5);
                        if (session.getServerState().getVersionNumber() >= ServerSettings.VERSION_2_4 || !message.equals("need to login")) {
                            throw AdapterErrors.failedAggregateEmpty(9548);
                        }
                    }
                }
            }
            aggregateMode = false;
        } else {
            // Plain replies take the cursor id from the header; session.rowCount adds up the
            // documents of all plain replies.
            cursorId = replyHeader.getCursorId();
            session.rowCount += batchSize;
        }

        // fetchSize counts every reply read here, whether aggregate or plain.
        session.fetchSize++;
        return batchSize;
    }

    /**
     * Makes the documents of a firstBatch array the rows still to read, ahead of any getMore.
     *
     * @return the number of documents, 0 when the field is missing or not an array
     */
    private int loadFirstBatch(byte[] buffer, int[] field) throws SqlException {
        // Only an array element (type 4) holds documents to load; anything else yields 0 and the
        // stream stays unchanged.
        if (null == field || 4 != buffer[field[0]]) {
            return 0;
        }
        DocumentReader documents = new DocumentReader();
        documents.setRange(buffer, field);
        // The copy is sized by the array's byte length, which bounds the total size of the
        // documents inside it.
        if (null == overflow) {
            overflow = new OverflowBuffer(connection, field[2]);
        } else {
            overflow.reset();
        }
        int[] document = new int[3];
        int count = 0;
        while (documents.advance(document)) {
            // Only embedded-document elements (type 3) are copied, back to back, so readRow later
            // reads them in array order; other elements are skipped and not counted.
            if (3 == buffer[document[0]]) {
                System.arraycopy(buffer, document[1], overflow.bytes, overflow.limit, document[2]);
                overflow.limit += document[2];
                count++;
            }
        }
        // As after bufferOverflow, the rows are read from the copy and the connection is free.
        connection.activeReader = null;
        stream = overflow;
        return count;
    }

    /**
     * Returns 0 without any request when no cursor is open, which readRow and countRows rely on at
     * the end of a result.
     */
    public int fetchMore() throws SqlException {
        if (cursorId == 0) {
            return 0;
        }

        long messageTime = 0;
        int returnCount = 0;
        boolean messageStatus = false;
        // The id is saved before sending because readResponse replaces cursorId, so the log entry
        // records the cursor that was asked for.
        long cursorID = cursorId;

        if (session.messageBuilder.isEnabled()) {
            messageTime = System.currentTimeMillis();
        }

        try {
            // buffer supplies the collection bytes kept from the last sent message or from a
            // cursor reply's ns, and the batch size comes from the session's limit.
            sendCommand(new GetMoreMessage(buffer, cursorId, session.getBatchLimit()));
            returnCount = readResponse(requestId - 1);
            messageStatus = true;
        } finally {
            if (messageTime != 0) {
                session.messageBuilder.start(messageStatus, messageTime)
                    .put("cursorID", cursorID).put("fetchSize", session.getBatchLimit())
                    .put("count", returnCount).end("BSONRequest.getMoreResults");
            }
        }
        return returnCount;
    }

    public void useDatabase(String database) throws SqlException {
    }

    public void flush() throws SqlException {
    }

    public void prepareQuery(String queryUrl) throws SqlException {
        throw new SqlException(null, "prepareQuery not yet implemented", "HY000", -1);
    }

    public HashMap<String, ArrayList<String>> getProtocolVersions() throws SqlException {
        throw new SqlException(null, "getProtocolVersions not yet implemented", "HY000", -1);
    }

    public String getApiVersion() throws SqlException {
        throw new SqlException(null, "getApiVersion not yet implemented", "HY000", -1);
    }

    /**
     * Lists the databases already created in the user's instance
     *
     * @return the databases found on the server
     */
    @Override
    public ArrayList<MappedSchema> listDatabases() throws SqlException {
        ArrayList<MappedSchema> mappedSchemas = new ArrayList<MappedSchema>();

        reset();
        // The command's reply is a single document whose databases array holds one embedded
        // document per database.
        OpQueryMessage command = new OpQueryMessage(session);
        command.setupListDatabases();
        sendCommand(command);

        readResponse(requestId - 1);
        if (0 < batchSize) {
            DocumentReader reader = new DocumentReader();

            readRow(reader);
            byte[] buffer = reader.getBuffer();

            int[] databasesField = reader.findField(DATABASES_FIELD);
            if (null != databasesField) {
                DocumentReader databasesFieldReader = new DocumentReader();
                databasesFieldReader.setRange(buffer, databasesField);

                DocumentReader databaseEntryReader = new DocumentReader();
                int[] databaseEntry = new int[3];
                int[] result = null;
                while (false != databasesFieldReader.advance(databaseEntry)) {
                    // Array elements that are not embedded documents are skipped; a name must be a
                    // BSON string, and a name that fails to decode is dropped without an error.
                    if (3 != buffer[databaseEntry[0]]) {
                        continue;
                    }
                    databaseEntryReader.setRange(buffer, databaseEntry);
                    if (null != (result = databaseEntryReader.findField(NAME_FIELD))) {
                        if (2 == buffer[result[0]]) {  // type matches STRING
                            CharSequence name = null;
                            try {
                                name = connection.decoder.decode(buffer, result[1] + 4, result[2] - 5);
                            } catch (UtilException ex) {
                            }
                            if (null != name) {
                                MappedSchema mappedSchema = new MappedSchema(name.toString(), this, session.isStrictMode());
                                mappedSchemas.add(mappedSchema);
                            }
                        }
                    }
                }
            } else {
                // Without a databases field, an authentication failure in errmsg throws with the
                // reply's code (0 when absent); any other failure leaves the list empty.
                int[] result = null;
                if (null != (result = reader.findField(ERRMSG_FIELD))) {
                    String errorMessage = new String(buffer, result[1] + 4, result[2] - 5);
                    if (MongoDbErrorFactory.isAuthenticationFailure(errorMessage)) {
                        int code = 0;
                        if (null != (result = reader.findField(CODE_FIELD))) {
                            code = DocumentReader.readInt32(buffer, result[1]);
                        }
                        throw errorFactory.fromBsonError("Could not access \"admin\" database on server: " + errorMessage + ".", code);
                    }
                }
            }
        }

        if (null != mappedSchemas) {
            // Access is checked for each name before sorting; filterDatabases then marks names
            // rather than removing them, so the returned list keeps every database found.
            for (MappedSchema mappedSchema : mappedSchemas) {
                session.checkDbAccess(mappedSchema.getName(), false);
            }
        }
        Collections.sort(mappedSchemas);
        filterDatabases(mappedSchemas);
        return mappedSchemas;
    }

    /**
     * Mark the schema as "hidden" if they are not on the include list
     *
     * @param mappedSchemas List of databases to compare with the list of databases in MongoDB
     */
    private final void filterDatabases(ArrayList<MappedSchema> mappedSchemas) {
        // The include list is taken from session.getSampleSet(); null or empty leaves every
        // database included. Names missing from the list are marked not included rather than
        // removed, and a "*" entry keeps them all.
        String filter = session.getSampleSet();
        if ((null != filter) && (0 < filter.length())) {
            // With an empty database list the include list is not parsed at all.
            if (0 < mappedSchemas.size()) {
                HashSet<String> patterns = parseIncludeList(filter);
                if (patterns.contains("*")) {
                    return;
                }
                for (MappedSchema mappedSchema : mappedSchemas) {
                    if (!patterns.contains(mappedSchema.getName())) {
                        mappedSchema.setIncluded(false);
                    }
                }
            }
        }
    }

    /**
     * Processes the list of comma-separated databases from the connection string included by the user
     *
     * @param includeList User-specified list of databases
     * @return the database names, or "*" for all databases
     */
    public static HashSet<String> parseIncludeList(String includeList) {
        // Each comma-separated segment keeps only the part before its first dot. For
        // "sales.orders,hr" the segments give "sales" and "hr"; an empty segment, as in a leading
        // comma or ",,", adds "*".
        HashSet<String> patterns = new HashSet<String>();
        for (int index = 0, length = includeList.length(); index < length; ++index) {
            int terminator = includeList.indexOf(',', index);
            // No further comma, so the segment runs to the end of the string.
            if (0 > terminator) {
                terminator = length;
            }
            // A dot found only after the segment's comma belongs to a later segment and is
            // ignored: for "a,b.c" the first segment is "a".
            int databaseEnd = includeList.indexOf('.', index);
            String pattern;
            if (0 > databaseEnd) {
                pattern = includeList.substring(index, terminator);
            } else if (databaseEnd < terminator) {
                pattern = includeList.substring(index, databaseEnd);
            } else {
                pattern = includeList.substring(index, terminator);
            }

            if (0 == pattern.length()) {
                patterns.add("*");
            } else {
                patterns.add(pattern);
            }
            // index moves to the comma and the loop's increment steps past it; a trailing comma
            // therefore ends the loop without adding "*".
            index = terminator;
        }

        // An empty input never enters the loop, so it also means all databases.
        if (patterns.size() == 0) {
            patterns.add("*");
        }

        return patterns;
    }

    @Override
    public CatalogSchema getCatalog() throws SqlException {
        return null;  // there is no catalog for MongoDB
    }

    /**
     * Collection names containing "$", "system.indexes" or "oplog.rs" are treated as not belonging
     * to the user and are left out of listings.
     */
    private final boolean isUserCollection(String name) {
        return false == (name.contains("$") || name.contains("system.indexes") || name.contains("oplog.rs"));
    }

    @Override
    public ArrayList<ColumnSchema> listTables(MappedSchema mappedSchema) throws SqlException {
        // Servers older than 3.0 are listed by querying collection documents; newer ones answer a
        // command with a cursor.
        if (session.getServerState().getVersionNumber() < ServerSettings.VERSION_3_0) {
            return listCollectionsLegacy(mappedSchema);
        }
        return listCollections(mappedSchema);
    }

    /**
     * get list of collections from the mongodb according to the pre mongo 3.0 structure
     *
     * @param mappedSchema the database to list
     * @return the collections of the database
     * @throws SqlException
     */
    public ArrayList<ColumnSchema> listCollectionsLegacy(MappedSchema mappedSchema) throws SqlException {
        ArrayList<ColumnSchema> nativeColumnSchemas = new ArrayList<ColumnSchema>();
        reset();
        OpQueryMessage command = new OpQueryMessage(session);
        command.setupListTables(mappedSchema);
        sendCommand(command);

        try {
            readResponse(requestId - 1);
        } catch (SqlException e) {
            // A case conflict on the database name is rethrown as an invalid schema name with code
            // -1; other errors pass through unchanged.
            if (e.getMessage().contains("db already exists with different case")) {
                throw errorFactory.fromBsonError("Invalid schema name: " + e.getMessage(), -1);
            } else {
                throw e;
            }
        }

        if (0 < batchSize) {
            DocumentReader reader = new DocumentReader();
            readRow(reader);

            int[] result = reader.findField(NAME_FIELD);
            byte[] buffer = reader.getBuffer();
            reader.setRange(buffer, result);
            while (true) {
                if (null != result) {
                    CharSequence name = null;
                    try {
                        name = connection.decoder.decode(buffer, result[1] + 4, result[2] - 5);
                    } catch (UtilException ex) {
                        // A name that fails to decode ends the whole listing, keeping the
                        // collections found so far.
                        break;
                    }
                    // Only the first dot splits, so "shop.orders.archive" gives "orders.archive";
                    // a name without a dot is kept whole.
                    String[] nameParts = name.toString().split("\\.", 2);
                    String tableName = (2 == nameParts.length) ? nameParts[1] : nameParts[0];
                    if (isUserCollection(tableName)) {
                        // create table entities for collections
                        NormalizedNode nativeColumnSchema = new NormalizedNode(tableName, mappedSchema, this, session.isStrictMode());
                        nativeColumnSchemas.add(nativeColumnSchema);
                    }
                }
                // Stops once the batch is used up and the cursor is closed; otherwise readRow
                // fetches another batch when it needs to.
                if ((batchIndex >= batchSize) && (cursorId == 0)) {
                    break;
                }
                readRow(reader);
                result = reader.findField(NAME_FIELD);
                buffer = reader.getBuffer();
            }
        }
        return nativeColumnSchemas;
    }

    /**
     * get list of collections from the mongodb according to the 3.0 structure
     *
     * @param mappedSchema the database to list
     * @return the collections of the database
     * @throws SqlException
     */
    public ArrayList<ColumnSchema> listCollections(MappedSchema mappedSchema) throws SqlException {
        ArrayList<ColumnSchema> nativeColumnSchemas = new ArrayList<ColumnSchema>();
        reset();
        OpQueryMessage command = new OpQueryMessage(session);
        command.setupListCollections(mappedSchema);
        sendCommand(command);
        try {
            readResponse(requestId - 1);
        } catch (SqlException e) {
            if (e.getMessage().contains("db already exists with different case")) {
                throw errorFactory.fromBsonError("Invalid schema name: " + e.getMessage(), -1);
            } else {
                throw e;
            }
        }

        if (0 < batchSize) {
            String explanation = "";
            DocumentReader reader = new DocumentReader();
            readRow(reader);
            byte[] buffer = reader.getBuffer();
            // On ok, the reader is narrowed to the cursor subdocument, which holds id, ns and
            // firstBatch.
            if (isOkReply(buffer, reader.findField(OK_FIELD))) {
                reader.setRange(buffer, reader.findField(CURSOR_FIELD));
                int[] field = reader.findField(ID_FIELD);

                if (null != field) {
                    cursorId = DocumentReader.readInt64(buffer, field[1]);
                    //Create the source buffer
                    field = reader.findField(NS_FIELD);
                    this.buffer = new byte[field[2] - 5];
                    System.arraycopy(buffer, field[1] + 4, this.buffer, 0, field[2] - 5);
                    field = reader.findField(FIRST_BATCH_FIELD);
                    // firstBatch must be an array; each element is a collection document whose
                    // name is read, and a name that fails to decode skips only that entry.
                    if (4 == buffer[field[0]]) {  // type matches ARRAY
                        //Read from the array
                        DocumentReader databasesFieldReader = new DocumentReader();
                        databasesFieldReader.setRange(buffer, field);
                        int[] collectionEntry = new int[3];
                        int[] result = null;
                        while (databasesFieldReader.hasMore()) {
                            //Get the collection
                            databasesFieldReader.advance(collectionEntry);
                            //set the range reader to the collection range
                            reader.setRange(buffer, collectionEntry);
                            //Get the name field from the collection
                            result = reader.findField(NAME_FIELD);
                            if (null != result) {
                                //if name could be read
                                CharSequence name = null;
                                try {
                                    name = connection.decoder.decode(buffer, result[1] + 4, result[2] - 5);
                                } catch (UtilException ex) {
                                    continue;
                                }
                                if (isUserCollection(name.toString())) {
                                    // create table entities for collections
                                    NormalizedNode nativeColumnSchema = new NormalizedNode(name.toString(), mappedSchema, this, session.isStrictMode());
                                    nativeColumnSchemas.add(nativeColumnSchema);
                                }
                            }
                        }
                    }
                }
                //Continue collecting if there is more
                if (0L != cursorId) {
                    DocumentReader nextBatchReader = new DocumentReader();
                    int[] result = null;
                    byte[] newbuffer;
                    readRow(nextBatchReader);
                    while (true) {
                        result = nextBatchReader.findField(NAME_FIELD);
                        newbuffer = nextBatchReader.getBuffer();
                        if (null != result) {
                            CharSequence name = null;
                            try {
                                name = connection.decoder.decode(newbuffer, result[1] + 4, result[2] - 5);
                            } catch (UtilException ex) {
                            }
                            if (null != name && isUserCollection(name.toString())) {
                                // create table entities for collections
                                NormalizedNode nativeColumnSchema = new NormalizedNode(name.toString(), mappedSchema, this, session.isStrictMode());
                                nativeColumnSchemas.add(nativeColumnSchema);
                            }
                        }
                        // Ends once the last batch is used up and the server has closed the
                        // cursor.
                        if ((batchIndex >= batchSize) && (cursorId == 0)) {
                            break;
                        }
                        readRow(nextBatchReader);
                    }
                }
            } else {
                int[] field;
                // A reply that is not ok throws with its errmsg, except that "need to login" is
                // ignored on servers older than 2.4, giving an empty list.
                if (null != (field = reader.findField(ERRMSG_FIELD)) && 10 != buffer[field[0]]) {  // type != NULL?
                    String message = new String(buffer, field[1] + 4, field[2] - 5);
                    if (session.getServerState().getVersionNumber() >= ServerSettings.VERSION_2_4 || !message.equals("need to login")) {
                        throw errorFactory.fromCommandNotOk(message);
                    }
                }
            }
        }
        return nativeColumnSchemas;
    }

    /**
     * Returns null when there is no reply document, the version field is missing or not a string,
     * or decoding fails.
     */
    public String getServerVersion() throws SqlException {
        reset();
        OpQueryMessage command = new OpQueryMessage(session);
        command.setupBuildInfo();
        sendCommand(command);

        readResponse(requestId - 1);
        String version = null;
        if (0 < batchSize) {
            DocumentReader reader = new DocumentReader();
            readRow(reader);

            byte[] buffer = reader.getBuffer();
            int[] result = reader.findField(VERSION_FIELD);
            if (null != result) {
                if (2 == buffer[result[0]]) {  // type matches STRING
                    try {
                        version = connection.decoder.decode(buffer, result[1] + 4, result[2] - 5);
                    } catch (UtilException ex) {
                    }
                }
            }
        }
        return version;
    }

    public void readServerSettings(ServerSettings serverSettings) throws SqlException {
        reset();
        OpQueryMessage command = new OpQueryMessage(session);
        command.setupIsMaster();
        sendCommand(command);
        readResponse(requestId - 1);
        if (0 < batchSize) {
            DocumentReader reader = new DocumentReader();
            readRow(reader);

            byte[] buffer = reader.getBuffer();
            // The setName string is stored through setHostName; a reply without setName sets it to
            // null, while a non-string value leaves it unchanged.
            int[] result = reader.findField(SET_NAME_FIELD);
            if (null != result) {
                if (2 == buffer[result[0]]) {  // type matches STRING
                    try {
                        serverSettings.setHostName(connection.decoder.decode(buffer, result[1] + 4, result[2] - 5));
                    } catch (UtilException ex) {
                    }
                }
            } else {
                serverSettings.setHostName((String) null);
            }
            result = reader.findField(IS_MASTER_FIELD);
            if (null != result) {
                // A BSON boolean is one byte, 1 for true; the ismaster value goes to setRetryable.
                if (8 == buffer[result[0]]) {  // type matches BOOL
                    if (1 == buffer[result[1]]) {
                        serverSettings.setRetryable(true);
                    } else {
                        serverSettings.setRetryable(false);
                    }
                }
            }
            result = reader.findField(MSG_FIELD);   // "isdbgrid" marks a sharded setup
            if (null != result) {
                if (2 == buffer[result[0]]) {  // type matches STRING
                    try {
                        String message = connection.decoder.decode(buffer, result[1] + 4, result[2] - 5);
                        if (message != null) {
                            if (message.equalsIgnoreCase("isdbgrid")) {
                                serverSettings.setSecure(true);
                            }
                        }
                    } catch (UtilException ex) {
                    }
                }
            }
            // The secondary flag goes to setAuthenticated, and its absence counts as false.
            result = reader.findField(SECONDARY_FIELD);
            if (null != result) {
                if (8 == buffer[result[0]]) {  // type matches BOOL
                    if (1 == buffer[result[1]]) {
                        serverSettings.setAuthenticated(true);
                    } else {
                        serverSettings.setAuthenticated(false);
                    }
                }
            } else {
                serverSettings.setAuthenticated(false);
            }
            result = reader.findField(PRIMARY_FIELD);
            if (null != result) {
                if (2 == buffer[result[0]]) {  // type matches STRING
                    try {
                        serverSettings.setReplicaSetName(connection.decoder.decode(buffer, result[1] + 4, result[2] - 5));
                    } catch (UtilException ex) {
                    }
                }
            }
            result = reader.findField(HOSTS_FIELD);
            if (null != result) {
                if (4 == buffer[result[0]]) {  // type matches ARRAY
                    // read from the array
                    DocumentReader hostsReader = new DocumentReader();
                    // set the reader's range to the array
                    hostsReader.setRange(buffer, result);
                    // iterate through the elements
                    while (hostsReader.hasMore()) {
                        // advance overwrites result with each element's range, so the hosts
                        // field's range is no longer needed after the reader was set up.
                        hostsReader.advance(result);
                        if (2 == buffer[result[0]]) {  // type matches STRING
                            try {
                                serverSettings.addHost(connection.decoder.decode(buffer, result[1] + 4, result[2] - 5));
                            } catch (UtilException ex) {
                            }
                        }
                    }
                }
            }
            result = reader.findField(MAX_MESSAGE_SIZE_FIELD);
            if (null != result) {
                // Type 16 is BSON int32; values of any other type leave the setting unchanged.
                if (16 == buffer[result[0]]) {  // type matches INT32
                    serverSettings.setMaxMessageSize(DocumentReader.readInt32(buffer, result[1]));
                }
            }
            result = reader.findField(MAX_BSON_OBJECT_SIZE_FIELD);
            if (null != result) {
                if (16 == buffer[result[0]]) {  // type matches INT32
                    serverSettings.setMaxBsonObjectSize(DocumentReader.readInt32(buffer, result[1]));
                }
            }
            result = reader.findField(MAX_WIRE_VERSION_FIELD);
            if (null != result) {
                if (16 == unsignedByteAt(buffer, result)) {  // type matches INT32
                    serverSettings.setMaxWireVersion(DocumentReader.readInt32(buffer, result[1]));
                }
            }
        }
    }

    // element type byte of the field as an unsigned value
    protected static final int unsignedByteAt(byte[] buffer, int[] range) {
        // Masks the type byte so values above 127 come out positive, for example byte -1 becomes
        // 255 rather than -1.
        return (buffer[range[0]] & 0xff);
    }

    /**
     * Check the results of a non-SELECT operation
     * <p>
     * Executes the "getLastError" command on the server to find out if an operation succeeded.
     */
    public void checkWriteResult(String collection) throws SqlException {
        // Sends getLastError for the collection and parses its one reply document; the reply
        // describes the write sent just before on this connection.
        reset();
        OpQueryMessage command = new OpQueryMessage(session);
        command.setupGetLastError(collection);
        sendCommand(command);
        readResponse(requestId - 1);
        if (0 < batchSize) {
            DocumentReader reader = new DocumentReader();
            readRow(reader);

            boolean error = false;
            String message = "";
            int code = 0;
            int connectionId = 0;
            int waitTime = 0;
            int updateCount = 0;

            // Fields are parsed only from a single-document reply; more documents are rejected
            // below, after this parsing step.
            if (batchSize == 1) {
                byte[] buffer = reader.getBuffer();
                if (isOkReply(buffer, reader.findField(OK_FIELD))) {
                    // Check to see if there was an error:
                    int[] field = null;
                    // A non-null err marks the write as failed; the string skips its 4-byte length
                    // prefix and trailing NUL.
                    if (null != (field = reader.findField(ERROR_FIELD)) && 10 != buffer[field[0]]) {  // type != NULL?
                        error = true;
                        message = new String(buffer, field[1] + 4, field[2] - 5);
                    }

                    // The code field
                    field = null;
                    if (null != (field = reader.findField(CODE_FIELD))) {
                        code = DocumentReader.readInt32(buffer, field[1]);
                    }

                    // The ConnectionId field
                    field = null;
                    if (null != (field = reader.findField(CONNECTION_ID_FIELD))) {
                        connectionId = DocumentReader.readInt32(buffer, field[1]);
                    }

                    // The WaitTime field
                    field = null;
                    if (null != (field = reader.findField(WTIMEOUT_FIELD))) {
                        waitTime = DocumentReader.readInt32(buffer, field[1]);
                    }

                    // The N field
                    field = null;
                    if (null != (field = reader.findField(N_FIELD))) {
                        updateCount = DocumentReader.readInt32(buffer, field[1]);
                    }
                } else {
                    int[] field = null;
                    if (null != (field = reader.findField(ERRMSG_FIELD)) && 10 != buffer[field[0]]) {  // type != NULL?
                        message = new String(buffer, field[1] + 4, field[2] - 5);
                        // "need to login" from a server older than 2.4 is ignored and treated as
                        // no error.
                        if (session.getServerState().getVersionNumber() >= ServerSettings.VERSION_2_4 || !message.equals("need to login")) {
                            throw errorFactory.fromCommandNotOk(message);
                        }
                    }
                }
            }

            if (batchSize > 1) {
                throw errorFactory.multipleResults();
            }

            // The text joins the parsed values, for example err "dup" with connection 12, wait 0
            // and n 0 gives "dup- ConnectionId=12, WaitTime=0, NumberDocumentsUpdated=0.", thrown
            // with the reply's code.
            if (error) {
                String event = message + "- ConnectionId=" + connectionId + ", WaitTime=" + waitTime + ", " +
                    "NumberDocumentsUpdated" + "=" + updateCount + ".";
                throw errorFactory.fromBsonError(event, code);
            }
        }
    }

    public long executeUpdateCount(MongoDBMetaObject query) throws SqlException {
        String schemaName = query.getSchema().getName();
        // The collection part follows the first dot: "shop.orders" gives "orders", and a name
        // without a dot is used whole because indexOf returns -1.
        String collectionName = query.getQualifiedName().substring(
            query.getQualifiedName().indexOf('.') + 1);

        reset();
        OpQueryMessage command = new OpQueryMessage(session);
        command.setupCount(schemaName, collectionName);
        sendCommand(command);

        readResponse(requestId - 1);
        if (0 < batchSize) {
            DocumentReader reader = new DocumentReader();
            readRow(reader);

            boolean error = false;
            String message = "";
            int code = 0;
            int connectionId = 0;
            int waitTime = 0;
            // Stays -1 when the reply has no n field or when a tolerated "need to login" reply is
            // received.
            long updateCount = -1;

            if (batchSize == 1) {
                byte[] buffer = reader.getBuffer();
                if (isOkReply(buffer, reader.findField(OK_FIELD))) {
                    // The N field
                    int[] field = null;
                    if (null != (field = reader.findField(N_FIELD))) {
                        updateCount = LongConverter.INSTANCE.getValue(buffer, field, null, null, null, null);
                    }
                } else {
                    int[] field = null;
                    if (null != (field = reader.findField(ERRMSG_FIELD)) && 10 != buffer[field[0]]) {  // type != NULL?
                        message = new String(buffer, field[1] + 4, field[2] - 5);
                        if (session.getServerState().getVersionNumber() >= ServerSettings.VERSION_2_4 || !message.equals("need to login")) {
                            throw errorFactory.fromCommandNotOk(message);
                        }
                    }
                }
            }

            if (batchSize > 1) {
                throw errorFactory.multipleResults();
            }

            if (error) {
                String event = message + "- ConnectionId=" + connectionId + ", WaitTime=" + waitTime + ", " +
                    "NumberDocumentsUpdated" + "=" + updateCount + ".";
                throw errorFactory.fromBsonError(event, code);
            }

            return updateCount;
        } else {
            // No reply document at all also yields -1.
            return -1;
        }
    }

    public long countRows(MongoDBMetaObject query) throws SqlException {
        //Try setting up a relevant find
        long count = 0L;
        reset();
        OpQueryMessage command = new OpQueryMessage(session);
        // Returns -1 without contacting the server when the query has columns and so does the
        // parent of its first child, or when setupNotInQuery cannot build the find.
        if ((0 < query.getColumnCount()) && (0 < ((MongoDBMetaObject) query.getChild(0).getParent()).getColumnCount())) {
            return -1;
        } else if (!command.setupNotInQuery(query)) {
            return -1;
        }
        sendCommand(command);
        //Read the first batch
        readResponse(requestId - 1);
        //Read each record on each batch
        DocumentReader reader = new DocumentReader();
        // Each batch's size is added before its documents are drained: batches of 101 and 50 give
        // 151, and the loop ends when a reply is empty or the cursor closes.
        while (0 < batchSize) {
            count += batchSize;
            for (int i = 0; i < batchSize; ++i) {
                readRow(reader);
            }
            if (0L != cursorId) {
                fetchMore();
            } else {
                break;
            }
        }
        return count;
    }

    @Override
    public ArrayList<IndexSchema> listColumns(ColumnSchema table) throws SqlException {
        //Try setting up a relevant natural order find
        reset();
        // The sample is a find on the collection, newest first in natural order, limited to
        // session.getColumnDiscoverySampleSize() documents.
        OpQueryMessage command = new OpQueryMessage(session, table.getDatabaseName(), table.getName());

        buffer = command.getBytes();
        command.setNumberToReturn(session.getColumnDiscoverySampleSize());
        command.sortByNatural(-1);
        sendCommand(command);
        try {
            readResponse(requestId - 1);
        } catch (SqlException e) {
            // An authentication failure on the sample yields an empty column list instead of an
            // error.
            if (MongoDbErrorFactory.isAuthenticationFailure(e.toString())) {
                return new ArrayList<IndexSchema>();
            }
            throw e;
        }

        if (0 < batchSize) {
            DocumentReader reader = new DocumentReader();
            readRow(reader);
            // Initialize map and reader
            HashMap<ByteSlice, DocumentTable> tableSet = new HashMap<ByteSlice, DocumentTable>();

            if (null == fieldNameCache) {
                fieldNameCache = new ByteSlice();
            }

            boolean endOfRows = false;
            if ((batchIndex > batchSize) && (cursorId == 0)) {
                endOfRows = true;
            }
            while (!endOfRows) {

                // Process the row
                readDocumentFields(reader, tableSet, null, 0, 0, null, null);
                // Reset numbers for every array table before re-reading
                ArrayList<DocumentTable> tables = new ArrayList<DocumentTable>(tableSet.values());
                // After each document, every table with array values keeps in maxCount the
                // largest per-document count seen so far, with the first document setting it. Its
                // currentCount then goes back to 0 for the next document.
                for (DocumentTable docTable : tables) {
                    // For per-document counts of 3, 5 and 2, maxCount becomes 3, then 5, and stays
                    // 5.
                    if (docTable.hasArrayValues()) {
                        int nestedCount = docTable.getCurrentCount();
                        Integer maxCount = docTable.getMaxCount();
                        if (null != maxCount) {
                            if (nestedCount > maxCount) {
                                docTable.setMaxCount(nestedCount);
                            }
                        } else {
                            docTable.setMaxCount(nestedCount);

                        }
                        docTable.setCurrentCount(0);
                    }
                }
                // Ends after the last document once the cursor is closed; otherwise readRow reads
                // on, sending a getMore when the batch runs out.
                if ((batchIndex >= batchSize) && (cursorId == 0)) {
                    endOfRows = true;
                } else {
                    readRow(reader);    // read the next row
                }
            }
            /*
             * After all the rows on the response are read, just walk
             * the tree and populate the indexes.
             */
            ArrayList<IndexSchema> indexes = new ArrayList<IndexSchema>(tableSet.values());
            for (IndexSchema index : indexes) {
                if (index.getName().equals("_id")) {
                    index.setPrimaryKey(true);
                    index.setUnique(true);
                }
                index.bindSession(session);
                index.finishSetup(session);
            }
            return indexes;
        }
        return new ArrayList<IndexSchema>();
    }

    /**
     * Fill the tableSet with the fields from a row of data, sniffing the row data.
     *
     * @param tableSet The table set to populate fields into
     * @param reader   the reader to read from
     */
    final void readDocumentFields(DocumentReader reader, HashMap<ByteSlice, DocumentTable> tableSet,
                                  byte[] parentPath, int rootIndex, int labelLength, String pathPrefix,
                                  DocumentTable parentEntity) throws SqlException {
        // Walks each element of the document; new names create a DocumentTable in tableSet, known
        // names reuse theirs, and nested values recurse into that table's own map.
        byte[] buffer = reader.getBuffer();
        int[] field = new int[3];
        boolean hasEntityParent = (null != parentEntity);
        boolean strict = session.isStrictMode();
        while (reader.advance(field)) {
            // Use a pooled field name key
            fieldNameCache.setRange(buffer, field[0] + 1, field[1] - (field[0] + 2));
            DocumentTable nestedTable = tableSet.get(fieldNameCache);
            String documentPath;
            if (null == nestedTable) {
                String labelName;
                try {
                    labelName = connection.decoder.decode(buffer, field[0] + 1, field[1] - (field[0] + 2));
                } catch (UtilException ex) {
                    labelName = null;
                }

                String fieldName;
                // Nested names extend the parent's paths: under documentPath "address", label
                // "city" gets documentPath "address.city", and fieldName joins the parent's prefix
                // and label with the session separator.
                if (hasEntityParent && (null != pathPrefix)) {
                    // nested field: prefix the names with those of the parent entity
                    fieldName = parentEntity.getPathPrefix() + session.getSeparator() + labelName;
                    documentPath = pathPrefix + "." + labelName;
                } else {
                    documentPath = labelName;
                    fieldName = labelName;
                }
                nestedTable = new DocumentTable(documentPath, labelName, strict);

                nestedTable.initialize(fieldName, session);
                nestedTable.setParent(parentEntity);
                // The key is a copy: the pooled slice changes with every field.
                int nameStart = fieldNameCache.getOffset();
                tableSet.put(new ByteSlice(Arrays.copyOfRange(buffer, nameStart, nameStart + fieldNameCache.getLength()),
                    0, fieldNameCache.getLength()), nestedTable);
                // count the entries below a parent that holds arrays
                if ((parentEntity != null) && parentEntity.hasArrayValues()) {
                    parentEntity.setNestedCount(parentEntity.getNestedCount() + 1);
                    parentEntity.setCurrentCount(parentEntity.getCurrentCount() + 1);
                    nestedTable.setGenerated(true);
                }
            } else {
                documentPath = nestedTable.getDocumentPath();
                // count the entries below a parent that holds arrays
                if ((parentEntity != null) && parentEntity.hasArrayValues()) {
                    parentEntity.setCurrentCount(parentEntity.getCurrentCount() + 1);
                }
            }
            int type = unsignedByteAt(buffer, field);
            nestedTable.setTypeAndSize(type, field[2]);
            // Recursion uses this table's own map, so identical labels under different parents do
            // not collide, and documentPath becomes the prefix for the next level.
            if (WireTypes.isNested((byte) type)) {
                DocumentReader reference = new DocumentReader();
                reference.setRange(buffer, field);
                readDocumentFields(reference, nestedTable.getNestedTables(), fieldNameCache.getBytes(),
                    fieldNameCache.getOffset(), fieldNameCache.getLength(), documentPath,
                    nestedTable);
            }

        }
    }

    @Override
    public void initialize(NativeMetadata nativeMetadata, String catalog, ArrayList<MappedSchema> mappedSchemas) throws SqlException {
    }

    @Override
    public ArrayList<MappedSchema> listViews() throws SqlException {
        return null;  // there is no list of views for MongoDB
    }

    @Override
    public IndexSchema getTable(String schemaName, String tableName) throws SqlException {
        // Looks the table up in the session's schema index instead of asking the server.
        return session.getSchemaIndex(schemaName, tableName);
    }

    public StatsCollector getListener() {
        return listener;
    }

    @Override
    public boolean setAutoCommit(boolean autoCommit) throws SqlException {
        return false;
    }
}
