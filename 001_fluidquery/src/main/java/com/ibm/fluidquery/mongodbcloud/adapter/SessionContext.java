/*
 * Gathers what one opened database shares with the engine: a logger per adapter name, a fresh
 * SessionState, the parameters and a map from schema name to serving session. Warnings pass
 * through report, which keeps each one in order and logs its message at FINE. getReports and
 * getSchemaNames return the live collections, not copies.
 */
package com.ibm.fluidquery.mongodbcloud.adapter;

import com.ibm.fluidquery.mongodbcloud.sql.Parameters;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What an opened database hands the engine: the adapter's logger, the session state, the
 * parameters, the schemas the session serves (with the session serving each), and the warnings
 * the adapter reported.
 */
public class SessionContext {

    private final Logger logger;

    private final SessionState state = new SessionState();

    private Parameters parameters;

    private final LinkedHashMap<String, BaseSession> tables = new LinkedHashMap<String, BaseSession>();

    private final ArrayList<SqlException> reports = new ArrayList<SqlException>();

    public SessionContext(String adapterName) {
        // Logger.getLogger returns one logger per name, so every context built for the same
        // adapter name shares a logger.
        logger = Logger.getLogger("datadirect.cloud.adapter." + adapterName);
    }

    public Logger getLogger() {
        return logger;
    }

    public SessionState getState() {
        return state;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public void report(SqlException e) {
        reports.add(e);
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, logger.getName(), "SessionContext.report", e.getMessage());
        }
    }

    public ArrayList<SqlException> getReports() {
        return reports;
    }

    public void addTable(BaseSession session, String schemaName) {
        // The LinkedHashMap keeps schemas in the order first added; adding a name again replaces
        // its session but keeps its place.
        tables.put(schemaName, session);
    }

    public BaseSession getSession(String schemaName) {
        return tables.get(schemaName);
    }

    public Iterable<String> getSchemaNames() {
        return tables.keySet();
    }
}
