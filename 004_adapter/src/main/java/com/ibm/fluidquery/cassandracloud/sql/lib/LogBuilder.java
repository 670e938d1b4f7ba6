/*
 * Collects name=value pairs into one comma-separated line; reset lets the same builder be reused.
 */
package com.ibm.fluidquery.cassandracloud.sql.lib;

import java.util.logging.Logger;

/**
 * Builds one log line of name=value pairs for a logger.
 */
public class LogBuilder {

    private final Logger logger;
    private final StringBuilder text = new StringBuilder();

    public LogBuilder(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    public void reset() {
        text.setLength(0);
    }

    public void add(String name, Object value) {
        // The separator goes only between pairs, so add("rows", 3) then add("ms", 12) gives
        // "rows=3, ms=12".
        if (text.length() > 0) {
            text.append(", ");
        }
        text.append(name).append('=').append(value);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
