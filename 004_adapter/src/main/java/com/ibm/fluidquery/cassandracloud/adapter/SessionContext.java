/*
 * Holds the adapter configuration, connection spec, cursor and calendar one adapter session was
 * built with, plus the SQL text being run. Logging and connection registration are delegated to
 * the configuration, and execute is left to subclasses. The context also serves as its own
 * registry.
 */
package com.ibm.fluidquery.cassandracloud.adapter;

import java.util.Calendar;
import java.util.logging.Logger;

/**
 * What the engine hands an adapter session: the SQL being run, the session calendar, the cursor
 * of the data source, a registry of connections and a way to run engine commands.
 */
public abstract class SessionContext {

    private final AdapterConfig config;
    private final ConnectionSpec connection;
    private final Object cursor;
    private final Calendar calendar;
    /**
     * Starts empty rather than null, so getSqlText returns a string until someone sets null.
     */
    private String sqlText = "";

    protected SessionContext(AdapterConfig config, ConnectionSpec connection, Object cursor, Calendar calendar) {
        this.config = config;
        this.connection = connection;
        this.cursor = cursor;
        this.calendar = calendar;
    }

    /**
     * Delegates to the configuration on every call, so config must be non-null; ParameterList
     * reads this once, when it is constructed.
     */
    public Logger getLogger() {
        return config.getLogger();
    }

    public String getSqlText() {
        return sqlText;
    }

    public void setSqlText(String sqlText) {
        this.sqlText = sqlText;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public Object getCursor() {
        return cursor;
    }

    /**
     * The context itself is the registry: register delegates to the configuration with this
     * context's connection.
     */
    public SessionContext getRegistry() {
        return this;
    }

    /**
     * Records this session's connection under the key, unless one is already held there, so that
     * sessions built alike share one connection entry in the adapter's configuration.
     */
    public void register(String key) {
        config.register(key, connection);
    }

    /** Runs an engine command, such as a schema refresh. */
    public abstract void execute(String command);
}
