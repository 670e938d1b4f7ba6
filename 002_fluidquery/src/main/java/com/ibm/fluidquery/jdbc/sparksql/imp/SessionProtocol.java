/*
 * Runs the session-level request and reply exchange over the socket, writing each request as
 * typed, tagged fields (code 12 opens a struct, 8 an int, 11 a length-prefixed byte string, 13 a
 * map) and reading replies back in the same form. sendConnectionRequest sends the open-session
 * request with version, user, password and an optional row limit, then reads the reply. It keeps
 * any server error for the end of the reply and copies a 50-byte handle into writer.scratch.
 * flushPending polls queryState every 100 ms until the operation is no longer running. queryState
 * accepts only one fixed reply layout and raises error 7001 for anything else. The packet-header
 * hooks do nothing here.
 */
package com.ibm.fluidquery.jdbc.sparksql.imp;

import com.ibm.fluidquery.jdbc.sparksql.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksql.RowCursor;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.network.ProtocolConstants;
import com.ibm.fluidquery.jdbc.sparksql.network.ProtocolConstants.OperationState;
import com.ibm.fluidquery.jdbc.sparksql.network.SocketConnection;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.SparkSQLProtocolStatement;

import java.sql.SQLException;

public class SessionProtocol extends SparkSQLProtocolStatement{

    
    /** Each statement's operation is polled until it has run (flushPending). */
    public SessionProtocol(SocketConnection connection, ConnectionContext context) {
        super (connection, context);
        context.flushRequired = true;
    }
    
    @Override
    protected void readPacketHeader() {
        
    }
  
    @Override
    protected void beginPacket(int length) throws SQLException {
        
    }

    @Override
    public void processResponse(RowCursor cursor,  int packets,  int status,
      boolean requireKey) throws SQLException
    {           
        // Mode 0 is the reader built directly on the socket (SocketInputBuffer sets it), so
        // packets are checked here one by one. Any other mode is a locally buffered reader, whose
        // remaining reply data is drained through the connection's socket reader instead.
        if (0 == reader.mode) {
            /* the last packet is flagged to the column check */
            while (0 < packets--) validateColumnTypes(0 == packets);
            finishResponse();
            // Once the response is finished, the connection no longer has an open result attached.
            reader.connection.connection.activeResult = null;
        } else {
            drainResponse(reader.connection.getReader());
        }
    }

    @Override
    protected void skipToPacketEnd() throws SQLException {
        
    }
    
    @Override
    public void sendConnectionRequest() throws SQLException {
            
        SparkSQLImplConnection connection = writer.connection.connection;
        
        // Clearing the stored error keeps an error from an earlier request from being thrown at
        // the end of this reply.
        sqlError = null;
        
        writer.writeBytes(ProtocolConstants.openSessionMessage.length, ProtocolConstants.openSessionMessage);
        writer.writeSequence();
        
        // LEVEL 1
        writer.writeByte((byte) 12);
        // Field 1 is a struct that holds every argument of the open-session request, and the two
        // zero bytes after the flush block close it.
        writer.writeShort((short) 1);
            
            // LEVEL 2
            writer.writeByte((byte) 8);
            writer.writeShort((short) 1);
            // The protocol version goes out as its enum ordinal, so reordering that enum changes
            // the value sent.
            writer.writeInt(writer.connection.connection.protocolVersion.ordinal());
        
            // LEVEL 2
            writer.writeByte((byte) 11);
            // A null or empty user is sent as length 0. Otherwise each char goes out as its low 8
            // bits, so "bob" is sent as length 3 followed by 3 bytes.
            writer.writeShort((short) 2);
            
                char[] user = connection.credentials.getUser();
                if (user != null && user.length > 0) {
                    writer.writeInt(user.length);
                    for (int i=0; i<user.length; i++) {
                        writer.writeByte((byte) user[i]);
                    }
                }
                else {
                    writer.writeInt(0);
                }
            
            // LEVEL 2
            writer.writeByte((byte) 11);
            writer.writeShort((short) 3);
            
                char[] password = connection.credentials.getPassword();
                if (password != null && password.length > 0) {
                    writer.writeInt(password.length);
                    for (int i=0; i<password.length; i++) {
                        writer.writeByte((byte) password[i]);
                    }
                }
                else {
                    writer.writeInt(0);
                }

            // A queryLimit of -1 means no limit is set, and the map field is left out. Otherwise
            // field 4 is a map of string keys to string values with exactly one pair: the limit
            // name and the limit's decimal ASCII text, so 500 is sent as length 3 and "500".
            if (connection.queryLimit != -1) {
                writer.writeByte((byte) 13);
                writer.writeShort((short) 4);
                    
                writer.writeByte((byte) 11);
                writer.writeByte((byte) 11);

                writer.writeInt(1); // key-value pairs

                writer.writeInt(ProtocolConstants.defaultOrderByLimitName.length);
                writer.writeBytes(ProtocolConstants.defaultOrderByLimitName.length, ProtocolConstants.defaultOrderByLimitName);

                byte[] value = null;
                try { value = String.valueOf(connection.queryLimit).getBytes("ASCII"); } catch (Exception eat) {};

                writer.writeInt(value.length);
                writer.writeBytes(value.length, value);
            }
        
            // END STRUCT 1
            writer.writeByte((byte) 0);
            // The first zero byte ends the argument struct and the second ends the request's outer
            // field list.
            writer.writeByte((byte) 0);
        writer.flush();
        
        checkResponseHeader(ProtocolConstants.openSessionName);
        
        // Top-level reply fields are read until a zero type byte. Only a struct at tag 0 is
        // parsed; every other field is skipped whole.
        while (true) {

            byte codeByte1 = reader.readByte();
            
            /* Check for terminating end byte */
            if (0 == codeByte1) {
                // A server error found by readServerError is thrown only here, after the reply has
                // been consumed, so the stream stays aligned for the next request.
                if (null != sqlError) throw sqlError;
                break;
            }
            
            short tag1 = reader.readShort();

            switch (tag1) {
                case 0:
                    if (12 == codeByte1) {
                        
                        // The result fields are expected in tag order 1 to 4, and a field whose
                        // tag does not match its position is skipped. For example, if tag 2
                        // arrives first, it is skipped at position 1, and the next field is then
                        // expected to carry tag 2.
                        for (int i2=1; i2<=4; i2++) {
                                                
                            byte codeByte2= reader.readByte();

                            /* Check for terminating end byte */
                            if (0 == codeByte2) {
                                break;
                            }
                            
                            short tag2 = reader.readShort();
                            
                            if (i2 != tag2) {
                                reader.skipValue(true, codeByte2);
                                continue;
                            }

                            switch (tag2) {
                                
                                case 1:
                                    if (12 == codeByte2) {

                                        readServerError();
                                    }
                                    break;
                                case 2:
                                    if (8 == codeByte2) {

                                        reader.readInt();
                                    }
                                    break;
                                case 3:
                                    if (12 == codeByte2) {
                                        
                                        // The handle is stored as a complete struct field: type 12
                                        // and tag 1 in the first three bytes, then 50 handle bytes
                                        // at indexes 3 to 52. The last byte is left zero. One
                                        // further reply byte after the handle is discarded.
                                        writer.scratch = new byte[54];
                                        writer.scratch[0] = (byte) 12;
                                        writer.scratch[1] = (byte) 0;
                                        writer.scratch[2] = (byte) 1;
                                        reader.readBytes(writer.scratch, 3, 50);
                                        reader.skipBytes(1);
                                    }
                                    break;
                                case 4:
                                    if (13 == codeByte2) {
                                        
                                        reader.skipValue(true, codeByte2);
                                    }
                                    break;
                            }
                        }
                    }
                    else {
                        reader.skipValue(true, codeByte1);
                    }
                    break;
                default:
                    reader.skipValue(true, codeByte1);
            }

        }
    }
    
    @Override
    protected void flushPending() throws SQLException {
     
        try {
            // The state starts as RUNNING, so the loop sleeps before the first status request. For
            // example, three RUNNING replies followed by a finished one give four 100 ms sleeps.
            for (OperationState state = OperationState.RUNNING_STATE;
                 OperationState.RUNNING_STATE == state;
                 state = queryState()) {
                Thread.sleep(100);
            }
        }
        catch (InterruptedException eat) {}
    }
    
    public OperationState queryState() throws SQLException {
     
        // The request carries only statementBytes, written as-is inside struct field 1, where the
        // operation handle is expected.
        beginRequest();

        sqlError = null;
        
        writer.writeBytes(ProtocolConstants.getOperationStatusMessage.length, ProtocolConstants.getOperationStatusMessage);
        writer.writeSequence();
        
        // LEVEL 1
        writer.writeByte((byte) 12);
        writer.writeShort((short) 1);
        
            writer.writeBytes(statementBytes.length, statementBytes);
        
        writer.writeByte((byte) 0);
        writer.writeByte((byte) 0);
        writer.flush();

        checkResponseHeader(ProtocolConstants.getOperationStatusName);

        // The reply must be, in order: a struct at tag 0, a status struct at tag 1, an int at tag
        // 2 holding the state, and two zero bytes closing both structs. Any other byte at any of
        // these points raises 7001.
        byte codeByte1 = reader.readByte();
        if (0 == codeByte1) {
            throw reader.connection.errors.create(7001);
        }
        
        short tag1 = reader.readShort();
        if ((12 == codeByte1) && (0 == tag1)) {
            
            byte codeByte2= reader.readByte();
            if (0 == codeByte2) {
                throw reader.connection.errors.create(7001);
            }
            
            short tag2 = reader.readShort();

            if ((12 == codeByte2) && (1 == tag2)) {

                readServerError();

                if ((8 == reader.readByte()) && (2 == reader.readShort())) {

                    int value = reader.readInt();

                    if ((0 == reader.readByte()) && (0 == reader.readByte())) {
                
                        if (null != sqlError) {
                            throw sqlError;
                        }
                        
                        // The int from the server is used as an index into OperationState, so the
                        // enum's declaration order must match the server's numbering.
                        return OperationState.values()[value];
                    }
                    else {
                        skipToPacketEnd();
                        throw reader.connection.errors.create(7001);
                    }
                }
                else {
                    skipToPacketEnd();
                    throw reader.connection.errors.create(7001);
                }
            }
            else {
                throw reader.connection.errors.create(7001);
            }
        }
        else {
            throw reader.connection.errors.create(7001);
        }
    }

}
