/*
 * Sends failures to access a file to one java.util.logging logger at WARNING level, with the
 * exception attached. The caller can carry on without the file and still leave a record.
 */
package com.ibm.fluidquery.sforcecloud.sql.persist;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of the engine's persistent files.
 */
public final class PersistLog {

    private static final Logger LOGGER = Logger.getLogger("com.ibm.fluidquery.sforcecloud.sql.persist");

    private PersistLog() {
    }

    /** Logs a failed access to a file, which the caller goes on without. */
    public static void logFailure(String path, IOException e) {
        LOGGER.log(Level.WARNING, "Cannot access " + path, e);
    }
}
