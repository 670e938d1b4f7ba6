package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import javax.xml.stream.XMLStreamException;
import com.ibm.fluidquery.mongodbcloud.adapter.AdapterErrors;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbutil.UtilException;

import java.net.URISyntaxException;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains methods to create, log and return SqlException errors for the MongoDB adapter.
 */
public class MongoDbErrorFactory extends AdapterErrors {
	private static String revision = "$Revision: #2 $";

	/**
	 * These are standard SQLSTATE values. The 08 class covers connection errors, and HY000 is the
	 * general error.
	 */
	static final String SQLSTATE_COMMUNICATION_ERROR = "08S01";
	static final String SQLSTATE_GENERAL_ERROR = "HY000";
	static final String SQLSTATE_TIMEOUT = "HYT00";
	static final String SQLSTATE_CONNECTION_TIMEOUT = "HYT01";
	static final String SQLSTATE_INVALID_AUTHORIZATION = "28000";
	static final String SQLSTATE_INTEGRITY_VIOLATION = "23000";
	static final String SQLSTATE_REJECTED_CONNECTION = "08004";
	static final String SQLSTATE_NUMERIC_OUT_OF_RANGE = "22003";
	static final String SQLSTATE_STRING_TRUNCATION = "22001";

	static final int COMMAND_NOT_OK_CODE = 11000;
	static final int ERROR_CODE_11001 = 11001;
	static final int URI_SYNTAX_ERROR_CODE = 11002;
	static final int XML_STREAM_ERROR_CODE = 11003;
	static final int PRIVILEGED_ACTION_ERROR_CODE = 11004;
	static final int NO_SQLSTATE_MAPPING_CODE = 11005;
	static final int ERROR_CODE_11006 = 11006;
	static final int ERROR_CODE_11007 = 11007;
	static final int UTIL_EXCEPTION_CODE = 11008;

	/* login specific helpers */
	public static final int RETRY_LIMIT = 18;
	private static final String NOT_AUTHORIZED_MESSAGE = "not authorized";
	private static final String UNAUTHORIZED_MESSAGE = "unauthorized";
	private static final String NEED_LOGIN_MESSAGE = "need to login";
	private static final String COULD_NOT_ACCESS_MESSAGE = "Could not access";

	/**
	 * Maps from the int representation of an error code to a
	 * SQLState.
	 */
	private static final HashMap<Integer, String> SQL_STATE_BY_ERROR_CODE = new HashMap<Integer, String>();
	static {

		// These hex literals exceed Integer.MAX_VALUE, so they are stored as negative ints, and
		// lookups must pass the same signed value. Codes missing from this map fall back to HY000
		// in parseSqlState.
		SQL_STATE_BY_ERROR_CODE.put(0x80044331, SQLSTATE_STRING_TRUNCATION);
		SQL_STATE_BY_ERROR_CODE.put(0x8004432F, SQLSTATE_NUMERIC_OUT_OF_RANGE);
	}

	// Methods ====

	public MongoDbErrorFactory(Logger logger) {
		super(logger);
	}

	/**
	 * Checks whether a server message reports an authentication failure.
	 * @param userFacingMsg the message to check
	 * @return true if authentication failure, else false
	 */
	public static boolean isAuthenticationFailure(String userFacingMsg) {
		// These are plain case-sensitive substring tests. "Unauthorized" with a capital letter
		// does not match, and a null message throws NullPointerException.
		if (userFacingMsg.contains(UNAUTHORIZED_MESSAGE) || userFacingMsg.contains(NOT_AUTHORIZED_MESSAGE)
			|| userFacingMsg.contains(NEED_LOGIN_MESSAGE) || userFacingMsg.contains(COULD_NOT_ACCESS_MESSAGE)) {
			return true;
		}
		return false;
	}

	/**
	 * Create an appropriate SqlException from a Mongo Util exception.
	 * @param utilityException - the Mongo Util exception
	 * @return appropriate well-formed SqlException.
	 */
	public SqlException fromUtilException (UtilException utilityException) {
		// Logs only at CONFIG, with the exception attached so its stack trace is kept.
		if (super.logger.isLoggable(Level.CONFIG)) {
			super.logger.logp(Level.CONFIG, super.logger.getName(),
					"MongoDBError.utilException", "Util Exception", utilityException);
		}
		return new SqlException(utilityException, utilityException.getMessage(), SQLSTATE_GENERAL_ERROR, UTIL_EXCEPTION_CODE );
	}

	/**
	 * Create an appropriate SqlException from an XMLStream exception.
	 * @param xse - the XMLStreamException
	 * @return appropriate well-formed SqlException.
	 */
	public SqlException fromXmlStreamException (XMLStreamException xse) {
		if (super.logger.isLoggable(Level.CONFIG)) {
			super.logger.logp(Level.CONFIG, super.logger.getName(),
					"MongoDBError.xmlStreamException", "XML Stream Exception", xse);
		}
		return new SqlException(xse, xse.getMessage(), SQLSTATE_GENERAL_ERROR, XML_STREAM_ERROR_CODE );
	}

	/**
	 * Create an appropriate SqlException from a URISyntaxException.
	 * @param use the URISyntaxException
	 * @return an appropriate, well-formed SqlException.
	 */
	public SqlException fromUriSyntaxException (URISyntaxException use) {
		if (super.logger.isLoggable(Level.CONFIG)) {
			super.logger.logp(Level.CONFIG, super.logger.getName(),
					"MongoDBError.uriSyntaxException", "URI Syntax Exception", use);
		}
		return new SqlException(use, use.getMessage(), SQLSTATE_GENERAL_ERROR, URI_SYNTAX_ERROR_CODE );
	}

	/**
	 * Create an appropriate SqlException from a PrivilegedActionException.
	 * @param pae - the PrivilegedActionException
	 * @return appropriate well-formed SqlException.
	 */
	public SqlException fromPrivilegedAction (PrivilegedActionException pae) {
		final String userFacingMsg = pae.getMessage();
		final String sqlState = SQLSTATE_GENERAL_ERROR;
		if (super.logger.isLoggable(Level.CONFIG)) {
			super.logger.log(Level.CONFIG, userFacingMsg, pae);
		}
		return new SqlException(pae, userFacingMsg, sqlState, PRIVILEGED_ACTION_ERROR_CODE );
	}

	/**
	 * Create an appropriate SqlException for the supplied (plain) java exception.
	 * @param e - the plain java exception
	 * @return appropriate well-formed SqlException.
	 */
	public SqlException fromException(Exception e) {
		// No message is passed and the error code is 0, unlike the other converters, which each
		// use their own code.
		return new SqlException(e,
				SQLSTATE_GENERAL_ERROR, 0);
	}

	/**
	 * Translates the supplied error code to an "sqlstate" which will be surfaced in the
	 * jdbc exception message. Unknown or unmapped codes yield the general error state.
	 */
	public static String parseSqlState(Integer errorCode, Logger logger) {
		String sqlState;

		// The null test must come first, because comparing a null Integer with an int unboxes it
		// and throws NullPointerException.
		if (errorCode == null  ||  errorCode == NO_SQLSTATE_MAPPING_CODE) {
			// when supplied error code should not correspond to a valid sqlState
			sqlState = SQLSTATE_GENERAL_ERROR;
		}
		else {
			// The boxed code is matched by value, so any Integer holding a mapped value finds its
			// state.
			sqlState = SQL_STATE_BY_ERROR_CODE.get(errorCode);

			if (sqlState == null) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, logger.getName(),
							"MongoDBError.parseSqlState",
							"unmapped error code: " + errorCode);
				}
				sqlState = SQLSTATE_GENERAL_ERROR;
			}
		}
		return sqlState;
	}

	/**
	 * Create a SqlException from a BSONError
	 * @param msg - the message issued with the error
	 * @param errorCode - the errorCode
	 * @return appropriate well-formed SqlException.
	 */
	public SqlException fromBsonError (String msg, int errorCode) {
		// The caller's error code is passed through unchanged and no cause is attached. The SQL
		// state is always HY000.
		int code = errorCode;
		final String sqlState = SQLSTATE_GENERAL_ERROR;
		if (super.logger.isLoggable(Level.CONFIG)) {
			super.logger.logp(Level.CONFIG, super.logger.getName(),
					"MongoDBError.bsonError", msg);
		}
		return new SqlException(null, msg, sqlState, code );
	}

	/**
	 * Creates a com.ibm.fluidquery.mongodbcloud.sql.SqlException with sqlState = HY000 and errorCode = COMMAND_NOT_OK_CODE
	 * from userFacingMsg.
	 */
	public SqlException fromCommandNotOk(String userFacingMsg) {
		final String sqlState = SQLSTATE_GENERAL_ERROR;
		int code = COMMAND_NOT_OK_CODE;

		if (super.logger.isLoggable(Level.CONFIG)) {
			super.logger.logp(Level.CONFIG, super.logger.getName(),
					"MongoDBError.commandNotOk", userFacingMsg);
		}

		return new SqlException(null, userFacingMsg, sqlState, code );
	}

	public SqlException readPreferenceError() {
		// The message is fixed and always names 'secondary'.
		String userFacingMsg = "No server node is available to satisfy the requested 'readPreference' connect option value of 'secondary'";

		if (super.logger.isLoggable(Level.CONFIG)) {
			super.logger.logp(Level.CONFIG, super.logger.getName(),
					"MongoDBError.readPreferenceException", "Bad value for readPreference");
		}

		// Connection, read-preference and both authentication errors share SQLSTATE 08000 with
		// error code 0, so callers cannot tell them apart by state or code.
		return new SqlException(null, userFacingMsg,
				"08000", 0);
	}

	public SqlException fromComplexOperation(String opName) {
		String userFacingMsg = opName + " not supported against complex types.";

		if (super.logger.isLoggable(Level.CONFIG)) {
			super.logger.logp(Level.CONFIG, super.logger.getName(),
					"MongoDBError.complexOperationNotSupported", userFacingMsg);
		}

		return new SqlException(null, userFacingMsg,
				SQLSTATE_GENERAL_ERROR, 0);
	}

	public SqlException deleteNormalizedError() {
		String userFacingMsg = "DELETE not supported against normalized tables.";

		if (super.logger.isLoggable(Level.CONFIG)) {
			super.logger.logp(Level.CONFIG, super.logger.getName(),
					"MongoDBError.deleteNormalizedDataNotSupported", userFacingMsg);
		}

		return new SqlException(null, userFacingMsg,
				SQLSTATE_GENERAL_ERROR, 0);
	}

	/**
	 * Return a well-formed connection exception.
	 *
	 * @param userFacingMsg Message to describe connection failure
	 * @return suitable formed error
	 */
	public SqlException connectionError(String userFacingMsg) {
		if (super.logger.isLoggable(Level.CONFIG)) {
			super.logger.logp(Level.CONFIG, super.logger.getName(),
					"MongoDBError.connectionError", userFacingMsg);
		}

		return new SqlException(null, userFacingMsg,
				"08000", 0);
	}

	/**
	 * Error for a request made before the session connected.
	 */
	public SqlException notConnected() {
		return connectionError("Not connected to the server.");
	}

	/**
	 * Error for a command reply holding more than the one document it should.
	 */
	public SqlException multipleResults() {
		return fromCommandNotOk("The server returned more than one result document.");
	}

	/**
	 * Error for a reply the protocol does not expect at this step.
	 */
	public SqlException unexpectedResponse() {
		return fromCommandNotOk("Unexpected server response.");
	}

	/**
	 * General error with the given message.
	 */
	public SqlException newException(String userFacingMsg) {
		if (super.logger.isLoggable(Level.CONFIG)) {
			super.logger.logp(Level.CONFIG, super.logger.getName(),
					"MongoDBError.newException", userFacingMsg);
		}
		return new SqlException(null, userFacingMsg, SQLSTATE_GENERAL_ERROR, 0);
	}

	/**
	 * Return a well-formed metadata exception.
	 *
	 * @param userFacingMsg Message to describe metadata failure
	 * @return suitable formed error
	 */
	public SqlException metadataError(String userFacingMsg) {
		if (super.logger.isLoggable(Level.CONFIG)) {
			super.logger.logp(Level.CONFIG, super.logger.getName(),
					"MongoDBError.metadataError", userFacingMsg);
		}

		return new SqlException(null, userFacingMsg,
				SQLSTATE_GENERAL_ERROR, 0);
	}

	/**
	 * Return a GENERIC authentication error, containing userFacingMsg
	 *
	 * @param userFacingMsg Message to describe authentication failure
	 * @return authenticationError
	 */
	public SqlException authenticationError(String userFacingMsg) {

		if (super.logger.isLoggable(Level.CONFIG)) {
			super.logger.logp(Level.CONFIG, super.logger.getName(),
					"MongoDBError.authenticationError", userFacingMsg);
		}

		return new SqlException(null, userFacingMsg,
				"08000", 0);
	}

	/**
	 * Return a authentication FAILED error, containing databaseName and userFacingMsg
	 *
	 * @param userFacingMsg Message to describe authentication failure
	 * @return authenticationError
	 */
	public SqlException authenticationFailedError(String databaseName, String userFacingMsg) {

		// The database name goes into both the user-facing message and the log. The string is
		// built even when CONFIG logging is off.
		final String friendlyErrorMessage = "Authentication FAILED for database name: " + databaseName + ", with error: " + userFacingMsg;

		if (super.logger.isLoggable(Level.CONFIG)) {
			super.logger.logp(Level.CONFIG, super.logger.getName(),
					"MongoDBError.authenticationFailedError", friendlyErrorMessage);
		}

		return new SqlException(null, friendlyErrorMessage,
				"08000", 0);
	}
}
