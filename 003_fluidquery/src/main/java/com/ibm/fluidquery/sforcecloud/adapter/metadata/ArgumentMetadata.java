/*
 * Base for a procedure argument's description: subclasses set name and ordinal directly and supply
 * flags and string properties, while the value type stays VARCHAR unless overridden.
 */
package com.ibm.fluidquery.sforcecloud.adapter.metadata;

/**
 * An argument of a procedure: its name and its position.
 */
public abstract class ArgumentMetadata {

    protected String name;

    protected int ordinal;

    public String getName() {
        return name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    /** The JDBC type (java.sql.Types) its value is given in. */
    public int getSqlType() {
        return java.sql.Types.VARCHAR;
    }

    /** A string property of the argument, by index. */
    public abstract String getStringValue(int index);

    public abstract int getFlags();
}
