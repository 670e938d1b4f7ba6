/*
 * Turns failures from SOAP faults, web-service calls, HTTP, XML parsing, I/O, and bulk, report and
 * metadata requests into SforceException or RowError objects. Each carries a message, an SQLSTATE
 * and an adapter error code. The methods return the exception rather than throwing it, so the
 * caller throws. Most methods log at CONFIG themselves; the fixed-text builders near the end pass
 * their exception through the inherited log method instead. A static map turns per-row status
 * codes into SQLSTATEs, and any status code it does not hold falls back to HY000.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import javax.xml.ws.WebServiceException;
import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpException;
import com.ibm.fluidquery.sforcecloud.adapter.RowError;
import com.ibm.fluidquery.sforcecloud.error.ErrorCatalog;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.sforce.soap.partner.InvalidFieldFault;
import com.sforce.soap.partner.InvalidIdFault;
import com.sforce.soap.partner.InvalidQueryLocatorFault;
import com.sforce.soap.partner.InvalidSObjectFault;
import com.sforce.soap.partner.LoginFault;
import com.sforce.soap.partner.MalformedQueryFault;
import com.sforce.soap.partner.StatusCode;
import com.sforce.soap.partner.UnexpectedErrorFault;
import com.sforce.soap.partner.fault.ExceptionCode;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

class ErrorFactory extends com.ibm.fluidquery.sforcecloud.adapter.ErrorUtil {
	static String revision = "$Revision: #6 $";

	/**
	 * SQLSTATE values follow the standard classes: 08 is connection, 28 is authorization, 23 is
	 * integrity, 22 is data, and HY/HYT are general and timeout.
	 */
	static final String SQLSTATE_COMM_LINK_FAILURE = "08S01";

	static final String SQLSTATE_GENERAL_ERROR = "HY000";

	static final String SQLSTATE_QUERY_TIMEOUT = "HYT00";

	static final String SQLSTATE_CONNECT_TIMEOUT = "HYT01";

	static final String SQLSTATE_INVALID_AUTH = "28000";

	static final String SQLSTATE_INTEGRITY = "23000";

	static final String SQLSTATE_CONNECT_REJECTED = "08004";

	static final String SQLSTATE_NUMERIC_OUT_OF_RANGE = "22003";

	static final String SQLSTATE_STRING_TOO_LONG = "22001";

	/*
	 * Adapter error codes...
	 */
	private static final int ERR_MALFORMED_URL = 10004;

	static final int ERR_ROW_CHANGE = 10005;

	private static final int ERR_HTTP_REQUEST = 10006;

	private static final int ERR_HTTP_EXCEPTION = 10007;

	private static final int ERR_BULK = 10008;

	private static final int ERR_SAX = 10009;

	private static final int ERR_PARSER_CONFIG = 10010;

	private static final int ERR_BULK_REQUEST = 10011;

	private static final int ERR_REPORT_LIST = 10012;

	public static final int ERR_METADATA = 10013;

	private static final int ERR_UNEXPECTED = 10014;

	private static final int ERR_LOGIN = 10015;

	private static final int ERR_INVALID_ID = 10016;

	private static final int ERR_INVALID_FIELD = 10017;

	private static final int ERR_MALFORMED_QUERY = 10018;

	private static final int ERR_INVALID_SOBJECT = 10019;

	private static final int ERR_PRIVILEGED_ACTION = 10020;

	private static final int ERR_INVALID_QUERY_LOCATOR = 10021;

	private static final int ERR_GENERIC = 10022;

	private static final int ERR_WEB_SERVICE = 10023;

	private static final int ERR_INCOMPATIBLE_CONFIG = 10024;

	private static HashMap<ExceptionCode, String> exceptionSqlStates = new HashMap<ExceptionCode, String>();
	
	/**
	 * Read by rowChangeError and translateStatusCode. Any status code absent from this map becomes
	 * HY000.
	 */
	private static HashMap<StatusCode, String> statusSqlStates;
	
	static {
		exceptionSqlStates.put(ExceptionCode.INVALID_LOGIN, SQLSTATE_INVALID_AUTH);
		exceptionSqlStates.put(ExceptionCode.INVALID_SESSION_ID, SQLSTATE_COMM_LINK_FAILURE);
		exceptionSqlStates.put(ExceptionCode.QUERY_TIMEOUT, SQLSTATE_QUERY_TIMEOUT);

		statusSqlStates = new HashMap<StatusCode, String>();
		// Both duplicate values and field-integrity failures report the integrity class 23000.
		statusSqlStates.put(StatusCode.DUPLICATE_VALUE, SQLSTATE_INTEGRITY);
		statusSqlStates.put(StatusCode.FIELD_INTEGRITY_EXCEPTION, SQLSTATE_INTEGRITY);
		statusSqlStates.put(StatusCode.NUMBER_OUTSIDE_VALID_RANGE, SQLSTATE_NUMERIC_OUT_OF_RANGE);
		statusSqlStates.put(StatusCode.STRING_TOO_LONG, SQLSTATE_STRING_TOO_LONG);
	}

	ErrorFactory(Logger logger) {
		super(logger);
	}

	/**
	 * A message that starts with "INVALID_SESSION_ID:" is reported as a communication-link failure
	 * (08S01), so callers see a lost connection. A null message, or any other message, stays
	 * HY000.
	 */
	final SforceException fromUnexpectedFault(UnexpectedErrorFault f) {
		String message = f.getMessage();
		String sqlState = SQLSTATE_GENERAL_ERROR;

		if (message != null && message.startsWith("INVALID_SESSION_ID:"))
			sqlState = SQLSTATE_COMM_LINK_FAILURE;

		// The isLoggable guard skips building the log record when CONFIG is not enabled.
		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, message, f);

		return new SforceException(message, sqlState, ERR_UNEXPECTED);
	}

	final SforceException fromLoginFault(LoginFault f) {
		String message = f.getMessage();
		String sqlState = SQLSTATE_INVALID_AUTH;

		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, message, f);

		return new SforceException(message, sqlState, ERR_LOGIN);
	}

	/**
	 * The fault-specific methods that follow share one shape: the fault's own message, HY000, and
	 * an error code for that fault kind.
	 */
	final SforceException fromInvalidIdFault(InvalidIdFault f) {
		String message = f.getMessage();
		String sqlState = SQLSTATE_GENERAL_ERROR;

		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, message, f);

		return new SforceException(message, sqlState, ERR_INVALID_ID);
	}

	final SforceException fromInvalidFieldFault(InvalidFieldFault f) {
		String message = f.getMessage();
		String sqlState = SQLSTATE_GENERAL_ERROR;

		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, message, f);

		return new SforceException(message, sqlState, ERR_INVALID_FIELD);
	}

	final SforceException fromMalformedQueryFault(MalformedQueryFault f) {
		String message = f.getMessage();
		String sqlState = SQLSTATE_GENERAL_ERROR;

		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, message, f);

		return new SforceException(message, sqlState, ERR_MALFORMED_QUERY);
	}

	final SforceException fromInvalidSObjectFault(InvalidSObjectFault f) {
		String message = f.getMessage();
		String sqlState = SQLSTATE_GENERAL_ERROR;

		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, message, f);

		return new SforceException(message, sqlState, ERR_INVALID_SOBJECT);
	}

	final SforceException fromPrivilegedAction(PrivilegedActionException pae) {
		String message = pae.getMessage();
		String sqlState = SQLSTATE_GENERAL_ERROR;

		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, message, pae);

		return new SforceException(message, sqlState, ERR_PRIVILEGED_ACTION);
	}

	final SforceException fromInvalidQueryLocatorFault(InvalidQueryLocatorFault f) {
		String message = f.getMessage();
		String sqlState = SQLSTATE_GENERAL_ERROR;

		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, message, f);

		return new SforceException(message, sqlState, ERR_INVALID_QUERY_LOCATOR);
	}

	/**
	 * At FINE level, this method also writes the full stack trace as text. The StringWriter's 2000
	 * characters are only its starting capacity; it grows as needed.
	 */
	final SforceException fromException(Exception pae) {
		String message = pae.getMessage();
		String sqlState = SQLSTATE_GENERAL_ERROR;

		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, message, pae);

		if (logger.isLoggable(Level.FINE)) {
			StringWriter sw = new StringWriter(2000);
			pae.printStackTrace(new PrintWriter(sw));
			logger.fine(sw.getBuffer().toString());
		}

		return new SforceException(message, sqlState, ERR_GENERIC);
	}

	/**
	 * The SQLSTATE depends on the cause and on onConnect. With no cause, the result is 08004 on
	 * connect and HY000 otherwise. A SocketTimeoutException cause gives HYT01 on connect and HYT00
	 * otherwise. Any other SocketException cause, such as a reset, gives 08S01 in both cases.
	 */
	final SforceException fromWebServiceException(WebServiceException ex, boolean onConnect) {
		String message = ex.getMessage();
		String sqlState = onConnect ? SQLSTATE_CONNECT_REJECTED : SQLSTATE_GENERAL_ERROR;

		Throwable cause = ex.getCause();

		if (cause != null) {
			// When a cause exists, the message comes from cause.toString(), which puts the cause's
			// class name before its text.
			message = cause.toString();

			// SocketTimeoutException is not a SocketException, so the test below does not
			// overwrite the timeout state it sets here.
			if (cause instanceof SocketTimeoutException || cause instanceof ConnectTimeoutException)
				sqlState = onConnect ? SQLSTATE_CONNECT_TIMEOUT : SQLSTATE_QUERY_TIMEOUT;
			
			if (cause instanceof SocketException) {
				sqlState = SQLSTATE_COMM_LINK_FAILURE;
			}
		}

		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, message, ex);

		return new SforceException(message, sqlState, ERR_WEB_SERVICE);
	}

	final SforceException fromMalformedUrl(MalformedURLException e) {
		String message = e.getMessage();

		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, message, e);

		return new SforceException(message, SQLSTATE_GENERAL_ERROR, ERR_MALFORMED_URL);
	}

	final SforceException fromHttpStatus(int status) {
		// For example, status 503 gives "HTTP Request Error: 503".
		String message = "HTTP Request Error: " + status;

		if (logger.isLoggable(Level.CONFIG))
			logger.config(message);

		return new SforceException(message, SQLSTATE_GENERAL_ERROR, ERR_HTTP_REQUEST);
	}

	final SforceException fromHttpException(HttpException e) {
		String message = e.getMessage();

		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, message, e);

		return new SforceException(message, SQLSTATE_GENERAL_ERROR, ERR_HTTP_EXCEPTION);
	}

	final SforceException fromIOException(IOException e) {
		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, "IO exception", e);

		// Both the message and the error code come from catalog entry 98, and the IOException is
		// passed as the first argument.
		return new SforceException(e, ErrorCatalog.lookup(98), 98);
	}

	/**
	 * The loc and errorNum values go straight into the RowError. The SQLSTATE comes from the row's
	 * status code; for example, STRING_TOO_LONG gives 22001 and an unmapped code gives HY000. The
	 * error code is always ERR_ROW_CHANGE.
	 */
	final RowError rowChangeError(int loc, int errorNum, com.sforce.soap.partner.Error err) {
		String message = err.getMessage();
		String sqlState = statusSqlStates.get(err.getStatusCode());
		if (sqlState == null)
			sqlState = SQLSTATE_GENERAL_ERROR;

		if (logger.isLoggable(Level.CONFIG))
			logger.config("Change Error: " + message);

		RowError rc = new RowError(loc, errorNum);

		rc.setMessage(message);
		rc.setSqlState(sqlState);
		rc.setErrorCode(ERR_ROW_CHANGE);

		return rc;
	}

	final SforceException bulkError(String message) {
		if (logger.isLoggable(Level.CONFIG))
			logger.config("Bulk Error: " + message);

		return new SforceException(message, SQLSTATE_GENERAL_ERROR, ERR_BULK);
	}

	final SforceException bulkRequestError(String innerCode, String innerMsg) {
		if (logger.isLoggable(Level.CONFIG))
			logger.config("Bulk Request Code: " + innerCode + " Message: " + innerMsg);

		// For example, innerCode "InvalidJob" with innerMsg "x" gives the message "InvalidJob: x".
		String message = innerCode + ": " + innerMsg;
		return new SforceException(message, SQLSTATE_GENERAL_ERROR, ERR_BULK_REQUEST);
	}
	
    /**
     * Performs the same lookup and fallback as rowChangeError, but is static and does not log, so
     * it can be used without an instance.
     */
    static String translateStatusCode(StatusCode sc) {
    	String sqlState = statusSqlStates.get(sc);
        if (sqlState != null)
            return sqlState;
        else
        	return SQLSTATE_GENERAL_ERROR;
    }

	final com.ibm.fluidquery.sforcecloud.error.SforceException fromSaxException(SAXException e) {
		String message = e.getMessage();

		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, message, e);

		return new com.ibm.fluidquery.sforcecloud.error.SforceException(message, SQLSTATE_GENERAL_ERROR, ERR_SAX);
	}

	final com.ibm.fluidquery.sforcecloud.error.SforceException fromParserConfigurationException(ParserConfigurationException e) {
		String message = e.getMessage();

		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, message, e);

		return new com.ibm.fluidquery.sforcecloud.error.SforceException(message, SQLSTATE_GENERAL_ERROR, ERR_PARSER_CONFIG);
	}

	final SforceException reportListError(String message) {
		String sqlState = SQLSTATE_GENERAL_ERROR;
		// The message must not be null, because startsWith would then throw. A message that starts
		// with "Session timed out" is reported as 08S01, the same as a lost session.
		if (message.startsWith("Session timed out"))
			sqlState = com.ibm.fluidquery.sforcecloud.adapter.sforce.ErrorFactory.SQLSTATE_COMM_LINK_FAILURE;

		if (logger.isLoggable(Level.CONFIG))
			logger.config("Report List Message: " + message);

		return new SforceException(message, sqlState, ERR_REPORT_LIST);
	}

	final SforceException metadataError(com.sforce.soap._2006._04.metadata.StatusCode innerCode, String innerMsg) {
		if (logger.isLoggable(Level.CONFIG))
			logger.config("MetaData Request Code: " + innerCode + " Message: " + innerMsg);

		// The metadata status code enters the message through its toString.
		String message = innerCode + ": " + innerMsg;
		return new SforceException(message, SQLSTATE_GENERAL_ERROR, ERR_METADATA);
	}
	
	final SforceException incompatibleOptions(String optionA, String valueA, String optionB, String valueB) {
		// For example, ("A", "1", "B", "2") gives "Incompatible config option values: A=1 is
		// incompatible with B=2".
		final String message = String.format(
				"Incompatible config option values: %s=%s is incompatible with %s=%s", 
				optionA, valueA, optionB, valueB);

		if (logger.isLoggable(Level.CONFIG))
			logger.config(message);

		return new SforceException(message, SQLSTATE_GENERAL_ERROR, ERR_INCOMPATIBLE_CONFIG);
	}

	final SforceException alreadyConnected() {
		// 08002 and 08003 are the standard connection-state SQLSTATEs. Whatever the inherited log
		// returns is what the caller receives.
		return log(new SforceException("The connection is already open.", "08002", ERR_GENERIC));
	}

	final SforceException notConnected() {
		return log(new SforceException("The connection is not open.", "08003", ERR_GENERIC));
	}

	/**
	 * A warning (no SQLSTATE error) that a call succeeded only after the given number of retries.
	 */
	final RowError retryError(int attempts) {
		// Both row arguments are -1, and the SQLSTATE 01000 belongs to the warning class. The
		// warning reuses ERR_WEB_SERVICE as its code.
		RowError warning = new RowError(-1, -1);
		warning.setMessage("The operation succeeded after " + attempts + " retries.");
		warning.setSqlState("01000");
		warning.setErrorCode(ERR_WEB_SERVICE);
		return warning;
	}

	/**
	 * A warning that the session was lost and a new login was made.
	 */
	final RowError failoverError() {
		// This warning has the same shape as retryError, but uses ERR_LOGIN as its code.
		RowError warning = new RowError(-1, -1);
		warning.setMessage("The session was invalid; a new login was made.");
		warning.setSqlState("01000");
		warning.setErrorCode(ERR_LOGIN);
		return warning;
	}

	final SforceException tooLongSoql(int limit) {
		// An over-long SOQL text is reported under the malformed-query code.
		return log(new SforceException("The SOQL text is longer than " + limit + " characters.", SQLSTATE_GENERAL_ERROR, ERR_MALFORMED_QUERY));
	}

	final SforceException jobTimeout(String jobId) {
		// HYT00 lets a bulk job that never finishes look to the caller like any other query
		// timeout.
		return log(new SforceException("The bulk job " + jobId + " did not complete in time.", SQLSTATE_QUERY_TIMEOUT, ERR_BULK));
	}

	final SforceException batchFailed(String message) {
		return log(new SforceException("Bulk batch failed: " + message, SQLSTATE_GENERAL_ERROR, ERR_BULK));
	}

	final SforceException unknownError(int status) {
		// Gives exactly the same message, SQLSTATE and code as fromHttpStatus.
		return fromHttpStatus(status);
	}

	final SforceException missingPath() {
		return log(new SforceException("The report has no request path.", SQLSTATE_GENERAL_ERROR, ERR_REPORT_LIST));
	}

	final SforceException invalidValue(String column, String value) {
		// 22018 is the standard SQLSTATE for a value that cannot be cast. The value and column are
		// put into the text as given.
		return log(new SforceException("The value " + value + " is not valid for the parameter " + column + ".", "22018", ERR_REPORT_LIST));
	}

	final SforceException tooManyFields(int limit) {
		// The metadata limit and shape errors from here to the end all use HY000 and ERR_METADATA;
		// only their text differs.
		return log(new SforceException("A table can have at most " + limit + " columns.", SQLSTATE_GENERAL_ERROR, ERR_METADATA));
	}

	final SforceException tooManyExternalIds() {
		return log(new SforceException("A table can have at most 3 external id columns.", SQLSTATE_GENERAL_ERROR, ERR_METADATA));
	}

	final SforceException unsupportedLookup() {
		return log(new SforceException("Only an 18-character text column can be made a foreign key.", SQLSTATE_GENERAL_ERROR, ERR_METADATA));
	}

	final SforceException cannotAddLookup() {
		return log(new SforceException("A foreign key cannot be added to a table that holds rows.", SQLSTATE_GENERAL_ERROR, ERR_METADATA));
	}

	final SforceException notPrimaryKeyColumn(String keyName) {
		return log(new SforceException("Only the primary key column " + keyName + " can have this type.", SQLSTATE_GENERAL_ERROR, ERR_METADATA));
	}

	final SforceException invalidScale() {
		return log(new SforceException("The scale must be less than the precision.", SQLSTATE_GENERAL_ERROR, ERR_METADATA));
	}

	final SforceException unsupportedOption(String option, String type) {
		return log(new SforceException("The option " + option + " is not supported for the type " + type + ".", SQLSTATE_GENERAL_ERROR, ERR_METADATA));
	}

	final SforceException invalidAutoNumberKey() {
		return log(new SforceException("The name column must be AUTONUMBER or TEXT(80).", SQLSTATE_GENERAL_ERROR, ERR_METADATA));
	}

	final SforceException foreignKeyTypeMismatch(String column, String type) {
		return log(new SforceException("The system column " + column + " must have the type " + type + ".", SQLSTATE_GENERAL_ERROR, ERR_METADATA));
	}
}
