/*
 * Wraps one int default that is fixed at construction and read back through getDefault.
 */
package com.ibm.fluidquery.mongodbcloud.sql;

/** A setting's default as the session context gives it. */
public class ContextDefaults {

    private final int defaultValue;

    public ContextDefaults(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public int getDefault() {
        return defaultValue;
    }
}
