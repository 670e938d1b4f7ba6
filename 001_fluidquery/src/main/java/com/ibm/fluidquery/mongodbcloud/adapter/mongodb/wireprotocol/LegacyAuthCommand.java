package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.Connection;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbutil.UtilException;

/**
 * Provides authentication using the legacy nonce based MongoDB security.
 */
public class LegacyAuthCommand extends AuthCommand {
  private final static byte[] nonceKey = {110, 111, 110, 99, 101};
  private final static byte[] errorKey = {101, 114, 114, 109, 115, 103};

  /**
   * Initializes an instance of this class using a <code>MongoDBSession</code>
   * object and its associated server state with available connections to that
   * server.
   * 
   * @param session
   *          the server this connection accesses
   * @param connection
   *          the connection to use for communicating with the server
   */
  public LegacyAuthCommand(MongoDBSession session, Connection connection) {
    super(session, connection);
  }

  /**
   * Authenticate a specific database name by first requesting a nonce and then
   * sending the authenticate command with it.
   * 
   * @param dbName
   *          database to authenticate with
   * @param throwError
   *          flag to throw error or register error message
   * @throws SqlException
   */
  @Override
  public void authenticate(String dbName, boolean throwError)
      throws SqlException {
    // Stays 0 unless the reply carries the code field.
    int errorCode = 0;
    OpQueryMessage request = new OpQueryMessage(session);
    request.setOpCode();
    request.setupGetNonce(dbName);
    this.sendCommand(request);
    int lastRequest = this.requestId - 1;
    this.readResponse(lastRequest);
    // Stays empty when no string nonce comes back, and the authenticate request is still sent with
    // it.
    String nonce = "";
    if (0 < super.batchSize) {
      final DocumentReader replyObject = new DocumentReader();
      this.readRow(replyObject);
      if (1 == super.batchSize) {
        byte[] resultBuffer = replyObject.getBuffer();
        int[] resultOffsets = replyObject.findField(OK_FIELD);
        if (isOkReply(resultBuffer, resultOffsets)) {
          resultOffsets = replyObject.findField(nonceKey);
          // BSON string (2)
          if (null != resultOffsets
              && 2 == resultBuffer[resultOffsets[0]]) {
            String nonceValue = null;
            try {
              // A BSON string is an int32 length (including the trailing NUL), the bytes, then
              // NUL, so +4 and -5 leave only the text. For example, "abc" has value length 8:
              // offset +4, length 3.
              nonceValue = super.connection.decoder.decode(resultBuffer,
                  resultOffsets[1] + 4, resultOffsets[2] - 5);
            } catch (UtilException e) {
              nonceValue = null;
            }
            if (null != nonceValue) {
              nonce = nonceValue.toString();
            }
          }
        } else {
          // BSON null (10)
          if (null != (resultOffsets = replyObject.findField(errorKey))
              && 10 != resultBuffer[resultOffsets[0]]) {
            String msg = new String(resultBuffer, resultOffsets[1] + 4,
                resultOffsets[2] - 5);
            throw errorFactory.fromCommandNotOk("GetNonce command failed in "
                + "executeAuthenticateDb: " + msg);
          } else {
            throw errorFactory.fromCommandNotOk("GetNonce command failed in "
                + "executeAuthenticateDb.");
          }
        }
      }
      // More than one reply document is unexpected, and this is checked only after the first row
      // is read.
      if (1 < super.batchSize) {
        throw errorFactory.unexpectedResponse();
      }
    }
    // reset() comes before the second query is built.
    this.reset();
    request = new OpQueryMessage(session);
    request.setupAuthenticate(dbName, nonce);
    this.sendCommand(request);
    lastRequest = this.requestId - 1;
    this.readResponse(lastRequest);
    if (1 < super.batchSize) {
      throw errorFactory.unexpectedResponse();
    }
    if (0 < super.batchSize) {
      final DocumentReader replyObject = new DocumentReader();
      this.readRow(replyObject);
      if (1 == super.batchSize) {
        byte[] resultBuffer = replyObject.getBuffer();
        int[] offsets = replyObject.findField(CODE_FIELD);
        if (null != offsets) {
          // Read before the ok check so the code is available for the failure message.
          errorCode = DocumentReader.readInt32(resultBuffer, offsets[1]);
        }
        offsets = replyObject.findField(OK_FIELD);
        // An ok reply records authenticated access and ends here.
        if (isOkReply(resultBuffer, offsets)) {
          super.session.setDbAccessEntry(dbName, true, null);
          return;
        } else {
          // it's not OK, but may still be authorized
          if (isUserCollection(dbName)) {
            super.session.setDbAccessEntry(dbName, false, true);
            return;
          } else {
            super.session.setDbAccessEntry(dbName, false, false);
          }
        }
        offsets = replyObject.findField(errorKey);
        // The denial is already recorded in the session, so throwing depends only on throwError.
        if (null != offsets) {
          if (throwError) {
            String payload = new String(resultBuffer, offsets[1] + 4,
                offsets[2] - 5);
            throw errorFactory
                .fromBsonError("Authentication FAILED for database name: "
                    + dbName + ", with error: " + payload + ".", errorCode);
          }
        } else if (throwError) {
          throw errorFactory
              .fromCommandNotOk(
                  "Authentication command failed in executeAuthenticateDb.");
        }
      }
    }
  }
}
