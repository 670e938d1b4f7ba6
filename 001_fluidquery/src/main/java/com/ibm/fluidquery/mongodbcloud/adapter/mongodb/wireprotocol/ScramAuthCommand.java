package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoColumn;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.Connection;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbutil.UtilException;

/**
 * Implements <code>SCRAM-SHA-1</code> authentication for servers with a wire
 * protocol version of 3 or higher.
 */
public class ScramAuthCommand extends AuthCommand {
  /**
   * Shared by all instances; payloadOption carries a null payload for the closing empty
   * saslContinue.
   */
  private static BsonInt32Field saslStartCommand = new BsonInt32Field(
      "saslStart", 1);
  private static BsonInt32Field saslContinueCommand = new BsonInt32Field(
      "saslContinue", 1);
  private static BsonStringField mechanismOption = new BsonStringField(
      "mechanism", "SCRAM-SHA-1");
  private static BsonBinaryField payloadOption = new BsonBinaryField("payload",
      null);
  private static final String PAYLOAD_NAME = "payload";
  private static final String CONVERSATION_ID_NAME = "conversationId";
  private static final String DONE_NAME = "done";
  private static final byte[] payloadBytes = {112, 97, 121, 108, 111, 97, 100};
  private static final ByteSlice payloadKey = new ByteSlice(payloadBytes,
      0,
      payloadBytes.length);
  private static final byte[] conversationIdBytes = {99,
      111,
      110,
      118,
      101,
      114,
      115,
      97,
      116,
      105,
      111,
      110,
      73,
      100};
  private static final ByteSlice conversationIdKey = new ByteSlice(
      conversationIdBytes, 0, conversationIdBytes.length);
  private static final byte[] doneBytes = {100, 111, 110, 101};
  private static final ByteSlice doneKey = new ByteSlice(doneBytes, 0,
      doneBytes.length);
  /**
   * A server message with this prefix is reported as failed credentials rather than a general
   * error.
   */
  private static final String authFailedMessage =
      "Authentication failed.";

  /**
   * Records a successful authentication for this database name in the
   * session.
   * 
   * @param dbName
   *          name of the database used
   */
  private final void finishAuth(String dbName) {
    super.session.setDbAccessEntry(dbName, true, null);
    return;
  }

  /**
   * Test if the authentication credentials in effect are sufficient to access
   * the user collections in the requested database and record the result in
   * the session.
   * 
   * @param dbName
   *          name of the database to check
   * @return true if read access is allowed; false otherwise
   * @throws SqlException
   */
  private final boolean completeAuthStep(String dbName) throws SqlException {
    boolean result;
    if (isUserCollection(dbName)) {
      super.session.setDbAccessEntry(dbName, false, true);
      result = true;
    } else {
      super.session.setDbAccessEntry(dbName, false, false);
      result = false;
    }
    return result;
  }

  /**
   * Initializes a SCRAM authentication command instance.
   * 
   * @param session
   *          the session this command authenticates
   * @param connection
   *          the connection to use for communicating with the server
   */
  public ScramAuthCommand(MongoDBSession session, Connection connection) {
    super(session, connection);
  }

  /**
   * Performs the <code>SCRAM-SHA-1</code> conversation: a
   * <code>saslStart</code> command carrying the client's first message, a
   * <code>saslContinue</code> command carrying the client's final message, and
   * a final empty <code>saslContinue</code> that must be answered with
   * <code>done</code>. The conversation identifier returned by the server must
   * match in every reply, and the server's messages are verified by the
   * <code>ScramConversation</code>.
   * 
   * @param dbName
   *          - database name in use in this login attempt.
   * @param throwError
   *          - <code>true</code> throw <code>SqlException</code> with error
   *          information if the login fails; <code>false</code> do not throw,
   *          just save the information in the final state.
   * @throws SqlException
   */
  @Override
  public void authenticate(String dbName, boolean throwError)
      throws SqlException {
    // Holds the server conversation id, with -1 meaning none. It shadows the inherited counter,
    // which is read below through this.requestId.
    int requestId = -1;
    // Start of conversation
    OpQueryMessage command = new OpQueryMessage(super.session, dbName, "$cmd");
    command.setOpCode();
    // Each step expects exactly one reply document.
    command.setNumberToReturn(1);
    BsonDocument request = command.getQueryDocument();
    request.addElement(saslStartCommand);
    request.addElement(mechanismOption);

    // Create a SCRAM conversation object and bypass if there is nothing to do
    ScramConversation conversation = new ScramConversation(super.session
        .getSettings().getUserId(), super.session.getSettings()
        .getPassword(), super.session.getSecureRandom());

    // Add the client's first message
    byte[] clientInitialBytes = conversation.clientFirstMessage();
    // A null first message means no SCRAM exchange happens, and access rests on the read check
    // alone.
    if (null == clientInitialBytes) {
      if (!completeAuthStep(dbName) && throwError) {
        throw super.errorFactory.authenticationFailedError(dbName,
            conversation.getErrorMessage());
      }
      return;
    } else {
      request.addElement(new BsonBinaryField(PAYLOAD_NAME, clientInitialBytes));
    }

    // To monitor the response buffer for the parsing functions
    DocumentReader replyObject = null;
    String decryptedMessage = null;
    int[] resultOffsets;

    // Submit the command and receive the reply
    this.sendCommand(command);
    final int lastRequest = this.requestId - 1;
    this.readResponse(lastRequest);

    // Read the reply using a hash table and then extract the values for the
    // ok field, the conversation id, and then the payload bytes.
    if (0 < super.batchSize) {
      replyObject = new DocumentReader();
      this.readRow(replyObject);
      if (1 == super.batchSize) {
        byte[] resultBuffer = replyObject.getBuffer();
        resultOffsets = replyObject.findField(OK_FIELD);
        if (isOkReply(resultBuffer, resultOffsets)) {
          // The conversation id must be int32 (type 16); any other type leaves -1.
          resultOffsets = replyObject.findKey(conversationIdKey,
              (MongoColumn) null);
          // BSON int32 (16)
          if (null != resultOffsets
              && 16 == unsignedByteAt(resultBuffer, resultOffsets)) {
            requestId = DocumentReader.readInt32(resultBuffer, resultOffsets[1]);
          }
          resultOffsets = replyObject
              .findKey(payloadKey, (MongoColumn) null);
          // BSON binary (5)
          if (null != resultOffsets
              && 5 == unsignedByteAt(resultBuffer, resultOffsets)) {
            try {
              decryptedMessage = super.session.getClient().decode(resultBuffer,
                  resultOffsets[1] + 4 + 1, resultOffsets[2] - 5);
            } catch (UtilException e) {
              if (!completeAuthStep(dbName) && throwError) {
                throw super.errorFactory
                    .authenticationError("Error processing SCRAM response.");
              }
              return;
            }
          }
        } else {
          // Not ok: an error is thrown only when the database is unreadable and throwError is set.
          if (!completeAuthStep(dbName) && throwError) {
            String errorMessage = null;
            // BSON null (10)
            if (null != (resultOffsets = replyObject
                .findField(ERRMSG_FIELD))
                && 10 != resultBuffer[resultOffsets[0]]) {
              errorMessage = new String(resultBuffer, resultOffsets[1] + 4,
                  resultOffsets[2] - 5);
            }
            if (null != errorMessage
                && errorMessage.startsWith(authFailedMessage)) {
              throw super.errorFactory.authenticationFailedError(dbName,
                  errorMessage);
            } else {
              throw super.errorFactory.authenticationError(
                  "saslStart command failed in executeAuthenticateDb: "
                      + errorMessage);
            }
          } else {
            return;
          }
        }
      }
      // More than one document is checked only after the first row is read.
      if (1 < super.batchSize) {
        throw super.errorFactory.unexpectedResponse();
      }
    } else {
      // An empty reply always throws, whatever throwError is.
      throw super.errorFactory.authenticationError(
          "Unexpected server response during authentication.");
    }

    // Without a conversation id the exchange cannot continue.
    if (0 > requestId) {
      if (!completeAuthStep(dbName) && throwError) {
        throw super.errorFactory.authenticationFailedError(dbName,
            "no conversation identifier returned from server.");
      }
      return;
    }

    // Verify the server's first message, then prepare the saslContinue
    // command with the client's final message
    int digestResult = conversation.verifyServerFirst(decryptedMessage);
    if (0 > digestResult) {
      if (!completeAuthStep(dbName) && throwError) {
        throw super.errorFactory.authenticationFailedError(dbName,
            conversation.getErrorMessage());
      }
      return;
    }
    command = new OpQueryMessage(super.session, dbName, "$cmd");
    command.setOpCode();
    command.setNumberToReturn(1);
    request = command.getQueryDocument();
    request.addElement(saslContinueCommand);
    // Every saslContinue echoes the id returned by saslStart.
    request.addElement(new BsonInt32Field(CONVERSATION_ID_NAME, requestId));
    byte[] clientFinalBytes = conversation.clientFinalMessage();
    if (null == clientFinalBytes) {
      if (!completeAuthStep(dbName) && throwError) {
        throw super.errorFactory.authenticationFailedError(dbName,
            conversation.getErrorMessage());
      }
      return;
    } else {
      request.addElement(new BsonBinaryField(PAYLOAD_NAME, clientFinalBytes));
    }

    // The command for the client's final response is ready so now we send it
    // and get the response from the server.
    this.sendCommand(command);
    final int secondRequest = this.requestId - 1;
    this.readResponse(secondRequest);

    String serverFinalMessage = null;
    int continueId = -1;

    // Read the reply using a hash table and then extract the values for the
    // ok field, the conversation id, and then the payload bytes.
    if (0 < super.batchSize) {
      // Reuses the decoder from the first step; it is non-null because that step read a row.
      this.readRow(replyObject);
      if (1 == super.batchSize) {
        byte[] responseBuffer = replyObject.getBuffer();
        resultOffsets = replyObject.findField(OK_FIELD);
        if (isOkReply(responseBuffer, resultOffsets)) {
          resultOffsets = replyObject.findKey(conversationIdKey,
              (MongoColumn) null);
          // BSON int32 (16)
          if (null != resultOffsets
              && 16 == unsignedByteAt(responseBuffer, resultOffsets)) {
            continueId = DocumentReader.readInt32(responseBuffer,
                resultOffsets[1]);
          }
          resultOffsets = replyObject
              .findKey(payloadKey, (MongoColumn) null);
          // BSON binary (5)
          if (null != resultOffsets
              && 5 == unsignedByteAt(responseBuffer, resultOffsets)) {
            try {
              serverFinalMessage = super.session.getClient().decode(
                  responseBuffer, resultOffsets[1] + 4 + 1,
                  resultOffsets[2] - 5);
            } catch (UtilException e) {
              if (!completeAuthStep(dbName) && throwError) {
                throw super.errorFactory.authenticationError(
                    "Error processing SCRAM response.");
              }
              return;
            }
          }
        } else {
          if (!completeAuthStep(dbName) && throwError) {
            String errorMessage = null;
            // BSON null (10)
            if (null != (resultOffsets = replyObject
                .findField(ERRMSG_FIELD))
                && 10 != responseBuffer[resultOffsets[0]]) {
              errorMessage = new String(responseBuffer,
                  resultOffsets[1] + 4, resultOffsets[2] - 5);
            }
            throw super.errorFactory.authenticationError(
                "saslContinue command failed in executeAuthenticateDb: "
                    + errorMessage);
          } else {
            return;
          }
        }
      }
      if (1 < super.batchSize) {
        throw super.errorFactory.unexpectedResponse();
      }
      // The reply's id must match the saslStart id; a missing id (-1) also fails here.
      if (continueId != requestId) {
        if (!completeAuthStep(dbName) && throwError) {
          throw super.errorFactory.authenticationFailedError(dbName,
              "mismatched conversation identifier");
        }
        return;
      }
    } else {
      throw super.errorFactory.authenticationError(
          "Unexpected server response during authentication.");
    }

    // The next step is to verify the server's final message.
    digestResult = conversation.verifyServerFinal(serverFinalMessage);
    if (0 > digestResult) {
      if (!completeAuthStep(dbName) && throwError) {
        throw super.errorFactory.authenticationFailedError(dbName,
            conversation.getErrorMessage());
      }
      return;
    } else {
      // Send an empty saslContinue to complete the conversation
      command = new OpQueryMessage(super.session, dbName, "$cmd");
      command.setOpCode();
      command.setNumberToReturn(1);
      request = command.getQueryDocument();
      request.addElement(saslContinueCommand);
      // The closing saslContinue carries the shared null payload.
      request.addElement(payloadOption);
      request.addElement(new BsonInt32Field(CONVERSATION_ID_NAME, requestId));

      // Look for the final answer to be "DONE"
      boolean done = false;
      this.sendCommand(command);
      final int thirdRequest = this.requestId - 1;
      this.readResponse(thirdRequest);
      int finalId = -1;
      if (0 < super.batchSize) {
        this.readRow(replyObject);
        if (1 == super.batchSize) {
          byte[] responseBuffer = replyObject.getBuffer();
          resultOffsets = replyObject.findField(OK_FIELD);
          if (isOkReply(responseBuffer, resultOffsets)) {
            resultOffsets = replyObject.findKey(conversationIdKey,
                (MongoColumn) null);
            // BSON int32 (16)
            if (null != resultOffsets && 16 == unsignedByteAt(
                responseBuffer, resultOffsets)) {
              finalId = DocumentReader.readInt32(responseBuffer,
                  resultOffsets[1]);
            }
            resultOffsets = replyObject.findKey(doneKey, (MongoColumn) null);
            // BSON boolean (8)
            if (null != resultOffsets
                && 8 == unsignedByteAt(responseBuffer, resultOffsets)) {
              // A BSON boolean value is one byte, and only 1 counts as true.
              done = 1 == responseBuffer[resultOffsets[1]];
            }
          } else {
            if (!completeAuthStep(dbName) && throwError) {
              String errorMessage = null;
              // BSON null (10)
              if (null != (resultOffsets = replyObject
                  .findField(ERRMSG_FIELD))
                  && 10 != responseBuffer[resultOffsets[0]]) {
                errorMessage = new String(responseBuffer,
                    resultOffsets[1] + 4, resultOffsets[2] - 5);
              }
              throw super.errorFactory
                  .authenticationError(
                      "saslContinue command failed in executeAuthenticateDb: "
                          + errorMessage);
            } else {
              return;
            }
          }
        }
        if (1 < super.batchSize) {
          throw super.errorFactory.unexpectedResponse();
        }

        // The server must report done, otherwise the exchange falls back to the read check.
        if (!done) {
          if (!completeAuthStep(dbName) && throwError) {
            throw super.errorFactory.authenticationError(
                "Unexpected server response during authentication: done="
                    + done);
          }
          return;
        }

        if (finalId != requestId) {
          if (!completeAuthStep(dbName) && throwError) {
            throw super.errorFactory.authenticationFailedError(dbName,
                "mismatched conversation identifier");
          }
          return;
        }
        // if verification fails, fall back to checking read access
        if (conversation.isVerified()) {
          finishAuth(dbName);
        } else {
          completeAuthStep(dbName);
        }
      } else {
        throw super.errorFactory
        .authenticationError(
            "Unexpected server response during authentication.");
      }
    }
  }
}
