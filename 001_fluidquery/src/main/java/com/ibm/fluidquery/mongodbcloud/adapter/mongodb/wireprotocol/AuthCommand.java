package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDbErrorFactory;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.Connection;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

/**
 * Base class for authentication commands. The implementation depends on the
 * server: <code>SCRAM</code> is used when the server's wire protocol version
 * is 3 or higher.
 */
public abstract class AuthCommand extends WireProtocolSession {

  /**
   * Instantiates a new <code>AuthCommand</code> appropriate to the
   * authorization implementation for this server.
   * 
   * @param session
   *          <code>MongoDBSession</code> for this authentication request
   * @param connection
   *          network connection to the host
   * @return a reference to an object that implements the authentication
   *         sequence.
   */
  public static AuthCommand create(MongoDBSession session, Connection connection) {
    // Wire version 3 and above uses SCRAM; anything lower uses nonce authentication.
    AuthCommand result;
    if (3 <= session.getServerState().getMaxWireVersion()) {
      result = new ScramAuthCommand(session, connection);
    } else {
      result = new LegacyAuthCommand(session, connection);
    }
    return result;
  }

  public AuthCommand(MongoDBSession session, Connection connection) {
    super(session, connection);
  }

  /**
   * The implementation of this is controlled by version dependent virtual
   * functions, one for legacy nonce based authentication and the other using
   * <code>SCRAM-SHA-1</code>.
   * 
   * @param dbName
   *          database to ensure authentication has been performed against
   * @param throwError
   *          flag to either throw any errors encountered or silently save this
   *          as the message in the object
   * @throws SqlException
   */
  public abstract void authenticate(String dbName, boolean throwError)
      throws SqlException;

  /**
   * Determine if this account has access to do a read on the requested
   * database. This will determine if the access would be allowed versus other
   * errors as being in the user role to actually read from the requested
   * database.
   * <p>
   * To determine this, we simply ask for the collection lists from the
   * database. If this is returned in this case, the account is authorized.
   * </p>
   * 
   * @param dbName
   *          name of the database
   * @return true if the user is authorized; false otherwise
   * @throws SqlException
   */
  public boolean isUserCollection(String dbName) throws SqlException {
    // Stays true; only an authentication failure while reading the reply returns false.
    boolean result = true;

    reset();
    final OpQueryMessage query = new OpQueryMessage(session);
    query.setupNamespaceListing(dbName, -1);
    sendCommand(query);
    // sendCommand() advances requestId, so the query just sent has the id one below it.
    final int request = requestId - 1;
    try {
      readResponse(request);
    } catch (SqlException e) {
      String errorMessage = e.getMessage();
      // Authentication failures mean no access. A database-name case clash becomes an invalid
      // schema error, and any other error propagates.
      if (MongoDbErrorFactory.isAuthenticationFailure(errorMessage)) {
        return false;
      } else if (errorMessage.contains("db already exists with different case")) {
        throw errorFactory.fromBsonError(
            "Invalid schema name: " + e.getMessage(),
            -1);
      } else {
        throw e;
      }
    }

    // Reads every row, including further batches while the server cursor id is non-zero. The rows
    // are discarded; only getting this far matters.
    if (0 < this.batchSize) {
      final DocumentReader replyObject = new DocumentReader();
      while (this.batchIndex < this.batchSize || this.cursorId != 0) {
        this.readRow(replyObject);
      }
    }
    return result;
  }
}
