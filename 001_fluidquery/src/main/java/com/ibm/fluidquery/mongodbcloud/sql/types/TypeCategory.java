/*
 * A mutable flag holder: each create call returns a new category that is variable length until
 * setFixedLength(true) is called.
 */
package com.ibm.fluidquery.mongodbcloud.sql.types;

/** The kind of a character type: fixed length (padded) or variable length. */
public class TypeCategory {

    private boolean fixedLength;

    public static TypeCategory create() {
        return new TypeCategory();
    }

    public void setFixedLength(boolean fixedLength) {
        this.fixedLength = fixedLength;
    }

    public boolean isFixedLength() {
        return fixedLength;
    }
}
