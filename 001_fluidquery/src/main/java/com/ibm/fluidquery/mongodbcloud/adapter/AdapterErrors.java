/*
 * Builds the numbered SqlExceptions an adapter raises, all through ErrorCodes. The three instance
 * methods cover option errors met while parsing properties, and each logs its message at CONFIG on
 * the adapter's logger. The static ones only build the exception and log nothing. Every method
 * returns the exception for the caller to throw.
 */
package com.ibm.fluidquery.mongodbcloud.adapter;

import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.error.ErrorCodes;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

/**
 * The errors an adapter raises: the option errors of its property parsing, logged on its logger,
 * and the engine's numbered errors.
 */
public class AdapterErrors {

    public final Logger logger;

    public AdapterErrors(Logger logger) {
        this.logger = logger;
    }

    /**
     * The level check skips the log call when CONFIG is off; the same exception is returned either
     * way.
     */
    private SqlException logged(SqlException e) {
        if (logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG, logger.getName(), "AdapterErrors", e.getMessage());
        }
        return e;
    }

    public SqlException invalidOption(String name) {
        return logged(ErrorCodes.create(9553, name));
    }

    public SqlException unknownKey(String key) {
        return logged(ErrorCodes.create(9546, key));
    }

    public SqlException badValue(String name) {
        return logged(ErrorCodes.create(9545, name));
    }

    public static SqlException error(int code, Object[] args) {
        return ErrorCodes.error(code, args);
    }

    public static SqlException sqlException(int code) {
        return ErrorCodes.sqlException(code);
    }

    public static SqlException newException(int code) {
        return ErrorCodes.sqlException(code);
    }

    /**
     * The XMLStreamException's own message becomes the error's argument, and the exception itself
     * is handed to ErrorCodes.wrap as well.
     */
    public static SqlException wrap(XMLStreamException e) {
        return ErrorCodes.wrap(e, 9552, e.getMessage());
    }

    public static SqlException wrapXmlError(XMLStreamException e) {
        return wrap(e);
    }

    /**
     * The arguments go in the order file name, found version, expected version.
     */
    public static SqlException versionMismatch(String file, int found, int expected) {
        return ErrorCodes.error(9551, new Object[] { file, found, expected });
    }

    /** The aggregate came back empty where rows were due; the caller runs the query another way. */
    public static SqlException failedAggregateEmpty(int code) {
        // The caller chooses the error code; only the argument ": no rows returned" is fixed.
        return ErrorCodes.error(code, new Object[] { ": no rows returned" });
    }

    /**
     * The same shape as failedAggregateEmpty, but with the caller's text: a message of "timeout"
     * becomes the argument ": timeout".
     */
    public static SqlException failedAggregateWithMessage(int code, String message) {
        return ErrorCodes.error(code, new Object[] { ": " + message });
    }
}
