package com.ibm.fluidquery.cassandracloud.adapter.metadata;

/**
 * A parameter of a procedure: its name and java.sql.Types code.
 */
public class FunctionArgument {

    private final String name;
    private final int sqlType;

    public FunctionArgument(String name, int sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    public int getSqlType() {
        return sqlType;
    }
}
