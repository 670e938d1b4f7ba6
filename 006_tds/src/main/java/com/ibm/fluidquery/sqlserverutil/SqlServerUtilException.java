/*
 * Carries a failure and, for a server error, the ERROR token's number and state. The (message,
 * cause) constructor sets both to 0, which ExceptionFactory treats as a communication failure
 * (08S01); the other constructor keeps no cause.
 */
package com.ibm.fluidquery.sqlserverutil;

/**
 * A failure below the JDBC layer: a broken link to the server, a reply that does not parse, or an
 * ERROR token of the server, whose number and state it then carries (both 0 otherwise).
 */
public class SqlServerUtilException extends Exception {

    private final int errorNumber;

    private final int state;

    public SqlServerUtilException(String message, Throwable cause) {
        super(message, cause);
        this.errorNumber = 0;
        this.state = 0;
    }

    public SqlServerUtilException(String message, int errorNumber, int state) {
        super(message);
        this.errorNumber = errorNumber;
        this.state = state;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    public int getState() {
        return state;
    }
}
