/*
 * Builds the SforceException values an adapter raises. Setting errors pass through log, which
 * writes the message at CONFIG level and returns the exception, so callers can write 'throw
 * errors.invalidSetting(key)'. The static helpers wrap numbered engine errors and XML parser
 * failures without logging.
 */
package com.ibm.fluidquery.sforcecloud.adapter;

import com.ibm.fluidquery.sforcecloud.error.ErrorFactory;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

/**
 * The errors of an adapter: the setting errors raised while its settings load, and the shared
 * conversions of library exceptions. An adapter's error factory extends it.
 */
public class ErrorUtil {

    /**
     * Vendor codes for the errors built here; both setting errors also carry SQLSTATE HY024.
     */
    static final int ERR_INVALID_SETTING = 10001;
    static final int ERR_OUT_OF_RANGE = 10002;
    static final int ERR_XML = 10003;

    public final Logger logger;

    public ErrorUtil(Logger logger) {
        this.logger = logger;
    }

    public SforceException invalidSetting(String key) {
        return log(new SforceException("Invalid value for the setting " + key + ".", "HY024", ERR_INVALID_SETTING));
    }

    public SforceException outOfRange(String key, int min, int max) {
        return log(new SforceException("The setting " + key + " must be between " + min + " and " + max + ".",
                "HY024", ERR_OUT_OF_RANGE));
    }

    /** Logs the error's message at CONFIG and answers the error. */
    protected SforceException log(SforceException e) {
        // The level check skips the logging call entirely when CONFIG output is off for this
        // logger.
        if (logger.isLoggable(Level.CONFIG))
            logger.config(e.getMessage());
        return e;
    }

    /** A numbered engine error that names its argument (a type, an option). */
    public static SforceException adapterError(int code, String argument) {
        // The building is left to ErrorFactory, which takes the engine error number and the text
        // that the error names.
        return ErrorFactory.createWithArgument(code, argument);
    }

    public static SforceException toSforceException(XMLStreamException e) {
        // BaseMetadataAdapter.load uses this when parsing the cache fails; the parser's message is
        // prefixed with 'XML error:' and code ERR_XML is attached.
        return new SforceException(e, "XML error: " + e.getMessage(), ERR_XML);
    }
}
