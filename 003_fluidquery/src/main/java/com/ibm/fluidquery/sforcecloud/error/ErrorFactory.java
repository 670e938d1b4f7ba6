/*
 * Turns numeric error codes into SforceException objects whose message, SQLSTATE and vendor code
 * all come from ErrorCatalog, so a caller passes only the code. The check methods throw only when
 * their condition is false.
 */
package com.ibm.fluidquery.sforcecloud.error;

/**
 * Builds the engine's numbered errors from the ErrorCatalog.
 */
public class ErrorFactory {

    /** Code of an internal error: a state the code holds to be impossible. */
    public static final int INTERNAL_ERROR = 1;

    /**
     * The constructor is protected rather than private so that ErrorUtils can extend the class.
     * Every member is static.
     */
    protected ErrorFactory() {
    }

    public static SforceException create(int code) {
        return new SforceException(ErrorCatalog.lookup(code), ErrorCatalog.sqlState(code), code);
    }

    public static SforceException createWithArgument(int code, Object argument) {
        return new SforceException(ErrorCatalog.format(code, argument), ErrorCatalog.sqlState(code), code);
    }

    /** The message of the code, for errors built around a cause. */
    public static String createError(int code) {
        return ErrorCatalog.lookup(code);
    }

    /** Throws the numbered error when the condition does not hold. */
    public static void check(boolean condition, int code) throws SforceException {
        if (!condition)
            throw create(code);
    }

    /** Throws an internal error with the given text when the condition does not hold. */
    public static void check(boolean condition, String message) {
        // Unlike check(boolean, int), this throws an unchecked IllegalStateException rather than
        // an SforceException, so callers need no throws clause.
        if (!condition)
            throw new IllegalStateException("Internal error: " + message);
    }
}
