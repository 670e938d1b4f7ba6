/*
 * Holds one identifier with its quotes already removed by SqlParser, plus the flag that picks the
 * comparison in matches; a null name never matches, and toString gives the bare text.
 */
package com.ibm.fluidquery.jdbc.base.sql;

/** A name in a statement: unquoted, it matches a model name case-insensitively; "quoted", exactly. */
public final class SqlName {

    public final String text;

    public final boolean quoted;

    public SqlName(String text, boolean quoted) {
        this.text = text;
        this.quoted = quoted;
    }

    public boolean matches(String name) {
        return name != null && (quoted ? text.equals(name) : text.equalsIgnoreCase(name));
    }

    @Override
    public String toString() {
        return text;
    }
}
