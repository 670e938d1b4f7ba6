/*
 * Gives the session's SqlContext to type conversions and holds the positional parameter values of
 * the current statement.
 */
package com.ibm.fluidquery.mongodbcloud.sql;

/** The values a session's statements run with: the engine context and the bound parameters. */
public class Parameters implements Table {

    public static final char[] EMPTY_CHARS = new char[0];

    private final SqlContext context;

    /**
     * Empty until setValues is called, so getValue fails for every index before values are bound.
     */
    private Object[] values = new Object[0];

    public Parameters(SqlContext context) {
        this.context = context;
    }

    @Override
    public SqlContext getSqlContext() {
        return context;
    }

    public void setValues(Object[] values) {
        // Keeps the caller's array itself, so later changes to it are seen by getValue.
        this.values = values;
    }

    public Object getValue(int index) {
        return values[index];
    }
}
