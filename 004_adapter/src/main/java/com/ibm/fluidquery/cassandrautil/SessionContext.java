/*
 * Shares one connection's protocol version and time zone among its value readers.
 */
package com.ibm.fluidquery.cassandrautil;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * What the value readers of one connection share: its protocol version and the time zone in which
 * dates are laid out.
 */
public class SessionContext {

    private final int protocol;
    private final TimeZone timeZone;

    public SessionContext(int protocol, TimeZone timeZone) {
        this.protocol = protocol;
        this.timeZone = timeZone;
    }

    public int getProtocol() {
        return protocol;
    }

    /** A new calendar in the session's zone. */
    public GregorianCalendar newCalendar() {
        // Builds a new calendar on each call, so readers never share a mutable Calendar.
        return new GregorianCalendar(timeZone);
    }
}
