/*
 * Holds a procedure argument's JDBC type for getSqlType; the ordinal passed to the base class is
 * always 0.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

/**
 * An argument of a test procedure: its name and the JDBC type (java.sql.Types) of its value.
 */
class ProcedureArgument extends SforceArgumentMetadata
{
    final int sqlType;

    ProcedureArgument(String name, int sqlType)
    {
        super(name, 0);
        this.sqlType = sqlType;
    }

    @Override
    public int getSqlType()
    {
        return sqlType;
    }
}
