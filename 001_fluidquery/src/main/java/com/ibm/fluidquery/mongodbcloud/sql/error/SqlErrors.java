/*
 * Holds one shared static logger; the private constructor leaves SqlErrors.logger as the only way
 * in.
 */
package com.ibm.fluidquery.mongodbcloud.sql.error;

import java.util.logging.Logger;

/** The logger the engine reports its errors and configuration to. */
public final class SqlErrors {

    public static final Logger logger = Logger.getLogger("datadirect.cloud.sql");

    private SqlErrors() {
    }
}
