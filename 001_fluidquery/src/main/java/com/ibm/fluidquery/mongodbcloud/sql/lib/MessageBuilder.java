/*
 * Builds one log line in a reused StringBuilder and writes it to the wrapped logger. A timed
 * request calls start, then put once per item, then end. End appends the status and elapsedMillis
 * items and logs the line at FINE, with the logger's name as source class and the given method. It
 * then empties the buffer. The buffer and timing fields are shared, so one builder can time only
 * one request at a time.
 */
package com.ibm.fluidquery.mongodbcloud.sql.lib;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds one log line of [name=value] items. start/put/end time a request: end logs the items with
 * the elapsed time and the outcome at FINE.
 */
public class MessageBuilder {

    public final Logger logger;

    private final StringBuilder text = new StringBuilder(256);

    private boolean status;

    private long startTime;

    public MessageBuilder(Logger logger) {
        this.logger = logger;
    }

    public boolean isEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isLoggable() {
        return logger.isLoggable(Level.CONFIG);
    }

    public void clear() {
        text.setLength(0);
    }

    public MessageBuilder append(String name, Object value) {
        text.append('[').append(name).append('=').append(value).append(']');
        return this;
    }

    public MessageBuilder log(String message) {
        text.append(message);
        return this;
    }

    public MessageBuilder start(boolean status, long startTime) {
        clear();
        this.status = status;
        this.startTime = startTime;
        return this;
    }

    public MessageBuilder put(String name, Object value) {
        return append(name, value);
    }

    public void end(String method) {
        append("status", status ? "OK" : "FAILED");
        // startTime must come from System.currentTimeMillis, because the difference is taken
        // against it.
        append("elapsedMillis", System.currentTimeMillis() - startTime);
        logger.logp(Level.FINE, logger.getName(), method, text.toString());
        clear();
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
