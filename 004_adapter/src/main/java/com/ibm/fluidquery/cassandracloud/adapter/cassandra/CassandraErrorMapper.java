/*
 * Converts failures seen while talking to Cassandra into SqlException objects, each with a
 * message, an SQLSTATE and a vendor code from the 11000 series or 0. Instance methods log at
 * CONFIG through the logger inherited from DriverContext, and the static methods log through
 * SqlErrors.LOGGER. The methods return the exception for the caller to throw, except
 * throwServerException, which throws it. Server messages, restriction codes and java.io, XML, URI
 * and privileged-action failures each have their own method. sqlStateFor looks up a numeric code
 * in SQL_STATE_BY_CODE and falls back to the general error state.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import javax.xml.stream.XMLStreamException;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;
import com.ibm.fluidquery.cassandracloud.sql.error.SqlErrors;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the Cassandra implementation of the SQL exception generation logic.
 */
public class CassandraErrorMapper extends com.ibm.fluidquery.cassandracloud.adapter.DriverContext {

    private static String revisionTag = "$Revision: #8 $";

    /**
     * These are standard SQLSTATE values; each SqlException built below carries one of them.
     */
    static final String SQLSTATE_CONNECTION_FAILED = "08001";
    static final String SQLSTATE_COMMUNICATION_LINK_FAILURE = "08S01";
    static final String SQLSTATE_GENERAL_ERROR = "HY000";
    static final String SQLSTATE_TIMEOUT = "HYT00";
    static final String SQLSTATE_CONNECTION_TIMEOUT = "HYT01";
    static final String SQLSTATE_INVALID_AUTHORIZATION = "28000";
    static final String SQLSTATE_INTEGRITY_VIOLATION = "23000";
    static final String SQLSTATE_REJECTED_CONNECTION = "08004";
    static final String SQLSTATE_NUMERIC_OUT_OF_RANGE = "22003";
    static final String SQLSTATE_STRING_TRUNCATION = "22001";
    static final String SQLSTATE_DUPLICATE_ROWS = "01S03";

    /**
     * Vendor codes passed as the last SqlException argument; the methods that do not use one pass
     * 0.
     */
    final static int IO_ERROR = 11000;
    final static int ERROR_CODE_11001 = 11001;
    final static int URI_SYNTAX_ERROR = 11002;
    final static int XML_STREAM_ERROR = 11003;
    final static int PRIVILEGED_ERROR = 11004;
    final static int UNKNOWN_HOST_ERROR = 11006;
    final static int AUTHENTICATION_ERROR = 11007;
    final static int UTIL_ERROR = 11008;
    final static int NULL_VALUE_ERROR = 11009;
    final static int PRIMARY_KEY_ERROR = 11010;
    final static int PROTOCOL_ERROR = 11011;
    final static int DUPLICATE_ROWS_ERROR = 11012;
    final static int POSITION_ERROR = 11013;
    final static int SERVER_ERROR = 11014;
    final static int METADATA_ERROR = 11015;
    final static int CONNECTION_ERROR = 11016;
    final static int CONNECTION_REQUEST_ERROR = 11017;

    /**
     * Fixed messages that replace the server or internal text for the restriction cases.
     */
    final static String NULL_VALUE_MESSAGE = "Attempted to set a null value in a non-nullable column";
    final static String PRIMARY_KEY_MESSAGE = "Attempted to modify a column in the Primary Key";
    final static String UNDETERMINED_ERROR_MESSAGE = "Undetermined Error";
    final static String POSITION_MESSAGE = "Attempted to update or delete a row by position without " +
                                           "specifying the value of the data at that position";

    // Maps error codes to SQL states.
    private static final HashMap<Integer, String> SQL_STATE_BY_CODE = new HashMap<Integer, String>();

    static {
        // Only these two codes have their own state; sqlStateFor maps every other code to
        // SQLSTATE_GENERAL_ERROR.
        SQL_STATE_BY_CODE.put(Integer.valueOf(-2147204303),
                              SQLSTATE_STRING_TRUNCATION);
        SQL_STATE_BY_CODE.put(Integer.valueOf(-2147204305),
                              SQLSTATE_NUMERIC_OUT_OF_RANGE);
    }

    /**
     * The parent logger goes to DriverContext and becomes the logger field used by the instance
     * methods.
     */
    public CassandraErrorMapper(Logger parent) {
        super(parent);
    }

    /**
     * message must not be null, because equals is called on it. Both results carry vendor code 0.
     */
    public SqlException serverException(String message) {

        if (logger.isLoggable(Level.CONFIG)) {
             logger.logp(Level.CONFIG,
                    logger.getName(),
                    "CassandraError.serverException",
                    "Server Exception",
                    message);
         }
        
        // Only this exact server text, with the same case and no extra characters, is turned into
        // an integrity violation with the null-value message.
        if (message.equals("null is not supported inside collections")) {
            return new SqlException(null,
                    NULL_VALUE_MESSAGE,
                    SQLSTATE_INTEGRITY_VIOLATION,
                    0);
        }
        
        return new SqlException(null,
                                message,
                                SQLSTATE_GENERAL_ERROR,
                                0);
    } 
    
    /**
     * For example, restrictionException(PRIMARY_KEY_ERROR) returns PRIMARY_KEY_MESSAGE with
     * SQLSTATE 23000 and code 11010.
     */
    public SqlException restrictionException(int code) {

        String message = null;
        String sqlState = null;
        int actual_code = 0;
        // Each known restriction code keeps its own value as the vendor code and gets state 23000.
        switch (code) {
            case NULL_VALUE_ERROR:
                message = NULL_VALUE_MESSAGE;
                sqlState = SQLSTATE_INTEGRITY_VIOLATION;
                actual_code = NULL_VALUE_ERROR;
                break;
            case PRIMARY_KEY_ERROR:
                message = PRIMARY_KEY_MESSAGE;
                sqlState = SQLSTATE_INTEGRITY_VIOLATION;
                actual_code = PRIMARY_KEY_ERROR;
                break;
            case POSITION_ERROR:
                message = POSITION_MESSAGE;
                sqlState = SQLSTATE_INTEGRITY_VIOLATION;
                actual_code = POSITION_ERROR;
                break;
            // Any other code, including 0, gives "Undetermined Error" with HY000 and vendor code
            // 0.
            default:
                message = UNDETERMINED_ERROR_MESSAGE;
                sqlState = SQLSTATE_GENERAL_ERROR;
                actual_code = 0;
                break;
        }
        
        if (logger.isLoggable(Level.CONFIG)) {
             logger.logp(Level.CONFIG,
                    logger.getName(),
                    "CassandraError.restrictionException",
                    "Restriction Exception",
                    message);
         }
        
        return new SqlException(null,
                                message,
                                sqlState,
                                actual_code);
    }

    /**
     * connecting chooses between a connection timeout state and a general timeout state for socket
     * failures. The IOException itself is logged but is not attached as the cause.
     */
    public SqlException ioException(IOException e, boolean connecting) {
        if (logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG,
                    logger.getName(),
                    "CassandraError.ioException",
                    "IO Exception",
                    e);
         }
        String message = e.getMessage();
        String sqlState = SQLSTATE_GENERAL_ERROR;
        // Any SocketException, for example a refused connection, maps to HYT01 during connect and
        // HYT00 after it. The vendor code stays IO_ERROR.
        if (e instanceof SocketTimeoutException || 
                e instanceof SocketException) {
            if(connecting) {
                sqlState = SQLSTATE_CONNECTION_TIMEOUT;
            } else {
                sqlState = SQLSTATE_TIMEOUT;
            }
        } else if (e instanceof UnknownHostException) {
            // An unknown host returns early with the prefixed message, state HY000 and
            // UNKNOWN_HOST_ERROR instead of IO_ERROR.
            String tempMessage = "Unknown host: " + message;
            return new SqlException(null,
                                    tempMessage,
                                    sqlState,
                                    UNKNOWN_HOST_ERROR);
        }

        return new SqlException(null,
                                  message,
                                  sqlState,
                                  IO_ERROR);
    }

    /**
     * Keeps only the message of the util exception; no cause is attached.
     */
    public SqlException utilException(com.ibm.fluidquery.cassandrautil.CassandraUtilException e) {
        if (logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG,
                    logger.getName(),
                    "CassandraError.utilException",
                    "Util Exception",
                    e);
         }
        return new SqlException(null, 
                                  e.getMessage(), 
                                  SQLSTATE_GENERAL_ERROR, 
                                  UTIL_ERROR);
    }

    /**
     * Unlike the util case, the XML exception is kept as the cause of the SqlException.
     */
    public SqlException xmlStreamException(XMLStreamException e) {
        if (logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG,
                    logger.getName(),
                    "CassandraError.xmlStreamException",
                    "XML Stream Exception",
                    e);
         }
         return new SqlException(e, 
                                   e.getMessage(), 
                                   SQLSTATE_GENERAL_ERROR, 
                                   XML_STREAM_ERROR);
    }

    /**
     * Keeps the URISyntaxException as the cause, with HY000 and URI_SYNTAX_ERROR.
     */
    public SqlException uriSyntaxException(URISyntaxException e) {
        if (logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG,
                    logger.getName(),
                    "CassandraError.uriSyntaxException",
                    "URI Syntax Exception",
                    e);
         }
        return new SqlException(e, 
                                   e.getMessage(), 
                                   SQLSTATE_GENERAL_ERROR, 
                                   URI_SYNTAX_ERROR);
    }

    /**
     * Logs through logger.log, not logp, so the record has no explicit class and method name.
     */
    public SqlException privilegedException(PrivilegedActionException e) {
        String message = e.getMessage();
        String sqlState = SQLSTATE_GENERAL_ERROR;
        if (logger.isLoggable(Level.CONFIG)) {
            logger.log(Level.CONFIG, message, e);
        }
        return new SqlException(e,
                                   message,
                                   sqlState,
                                   PRIVILEGED_ERROR);
    }

    /**
     * This is the only method that uses the three-argument SqlException constructor, with no
     * explicit message, HY000 and code 0.
     */
    public SqlException genericException(Exception e) {
        return new SqlException(e,
                                SQLSTATE_GENERAL_ERROR,
                                0);
    }
    
    /**
     * For example, sqlStateFor(null, log) returns HY000 without a lookup, and an unmapped code
     * also returns HY000 after a FINE log entry.
     */
    public static String sqlStateFor(Integer errorCode, Logger logger) {
        String result = SQLSTATE_GENERAL_ERROR;
        if (errorCode != null) {
            result = SQL_STATE_BY_CODE.get(errorCode);
            // logger is used only on this path, so it must be non-null whenever the code is not in
            // the table.
            if (result == null) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE,
                                logger.getName(),
                                "CassandraError.parseSqlState",
                                "unmapped error code: " + errorCode);
                }
                result = SQLSTATE_GENERAL_ERROR;
            }
        }
        return result;
    }

    
    /**
     * Static, so it can be called without a mapper instance; it always returns HY000 with
     * PROTOCOL_ERROR.
     */
    public static SqlException protocolError() {
        String tempMessage = "Protocol error";
        String sqlState = SQLSTATE_GENERAL_ERROR;
        if (SqlErrors.LOGGER.isLoggable(Level.CONFIG)) {
            SqlErrors.LOGGER.log(Level.CONFIG, tempMessage);
        }
        return new SqlException(null, 
                                    tempMessage, 
                                    sqlState, 
                                    CassandraErrorMapper.PROTOCOL_ERROR);
    }

    /**
     * Uses SQLSTATE 08001 and code 11017. The message mentions the same 9042 value that
     * CassandraConnectionProperties uses as its default port.
     */
    public SqlException connectionRequestError() {
    	String tempMessage = "The server failed to respond to the connection request.  " +
    			"Please verify the host and port specified.  " +
    			"The non-thrift based Cassandra client port should be used, " +
    			"which on default Cassandra installs is 9042.";
        String sqlState = SQLSTATE_CONNECTION_FAILED;
        if (SqlErrors.LOGGER.isLoggable(Level.CONFIG)) {
            SqlErrors.LOGGER.log(Level.CONFIG, tempMessage);
        }
        return new SqlException(null, 
                                    tempMessage, 
                                    sqlState, 
                                    CassandraErrorMapper.CONNECTION_REQUEST_ERROR);
    }

    /**
     * columnsNames is put into the message unchanged; the result uses state 01S03 and
     * DUPLICATE_ROWS_ERROR.
     */
    public static SqlException duplicateRowsError(String columnsNames) {
        String tempMessage = "Duplicate values for " + columnsNames + " were found in " +
                "the the table which could result in multiple rows affected.";
        String sqlState = SQLSTATE_DUPLICATE_ROWS;
        if (SqlErrors.LOGGER.isLoggable(Level.CONFIG)) {
            SqlErrors.LOGGER.log(Level.CONFIG, tempMessage);
        }
        return new SqlException(null, 
                                    tempMessage, 
                                    sqlState, 
                                    CassandraErrorMapper.DUPLICATE_ROWS_ERROR);
    }

    /**
     * Throws instead of returning, and reason must be non-null. For example, (42, "bad query")
     * throws "Cassandra code 42 - bad query" with HY000 and SERVER_ERROR.
     */
    public static void throwServerException(int reasonCode, String reason) throws SqlException {
        if (SqlErrors.LOGGER.isLoggable(Level.CONFIG)) {
             SqlErrors.LOGGER.logp(Level.CONFIG,
                    SqlErrors.LOGGER.getName(),
                    "CassandraError.serverException",
                    "Server Exception",
                    reason);
         }
        
        // This is the same special case as serverException: that exact text becomes the null-value
        // integrity violation with code 0 and loses reasonCode.
        if (reason.equals("null is not supported inside collections")) {
            throw new SqlException(null, 
                    NULL_VALUE_MESSAGE,
                    SQLSTATE_INTEGRITY_VIOLATION,
                    0);
        }
        
        // reasonCode appears only in the message; the vendor code is always SERVER_ERROR.
        String tempMessage = "Cassandra code " + reasonCode + " - " + reason;
        
        throw new SqlException(null, 
                tempMessage, 
                CassandraErrorMapper.SQLSTATE_GENERAL_ERROR, 
                CassandraErrorMapper.SERVER_ERROR);
    } 
    
    /**
     * The caller's text is used as it is, with 08001 and CONNECTION_ERROR.
     */
    public SqlException connectionError(String tempMessage)
    {
    	if (logger.isLoggable(Level.CONFIG)) {
    		logger.logp(Level.CONFIG,
    		logger.getName(),
    		"CassandraError.connectionError",
    		tempMessage);
    	}
    	return new SqlException(null, 
    	                          tempMessage, 
    	                          CassandraErrorMapper.SQLSTATE_CONNECTION_FAILED, 
    	                          CassandraErrorMapper.CONNECTION_ERROR);
    }
    
    /**
     * Metadata problems use the general state HY000 with METADATA_ERROR.
     */
    public SqlException metadataError(String tempMessage) {
    	if (logger.isLoggable(Level.CONFIG)) {
    		logger.logp(Level.CONFIG,
    		logger.getName(),
    		"CassandraError.metadataError",
    		tempMessage);
    	}
    	return new SqlException(null, 
    	                          tempMessage, 
    	                          CassandraErrorMapper.SQLSTATE_GENERAL_ERROR, 
    	                          CassandraErrorMapper.METADATA_ERROR);
    } 
    
    /**
     * Authentication problems use 08004 (rejected connection) and AUTHENTICATION_ERROR.
     */
    public SqlException authenticationError(String tempMessage) {
    	if (logger.isLoggable(Level.CONFIG)) {
    		logger.logp(Level.CONFIG,
    		logger.getName(),
    		"CassandraError.authenticationError",
    		tempMessage);
    	}
    	return new SqlException(null, 
                tempMessage, 
                CassandraErrorMapper.SQLSTATE_REJECTED_CONNECTION, 
                CassandraErrorMapper.AUTHENTICATION_ERROR);
    
    } 
    
  /**
   * Uses the same state and code as authenticationError; the message adds the database name and
   * the error text, for example "Authentication FAILED for database name: db, with error: x".
   */
  public SqlException authenticationFailedError(String databaseName, String error) {
    	        
    	        String tempMessage = "Authentication FAILED for database name: " + databaseName + ", with error: " + error;
    	        
        if (logger.isLoggable(Level.CONFIG)) {
                logger.logp(Level.CONFIG,
                logger.getName(),
                "CassandraError.authenticationFailedError",
                tempMessage);
            }
            return new SqlException(null, 
                tempMessage, 
                CassandraErrorMapper.SQLSTATE_REJECTED_CONNECTION, 
                CassandraErrorMapper.AUTHENTICATION_ERROR);
    } 
}
