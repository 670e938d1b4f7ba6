/*
 * Pairs a native procedure parameter's name with its SQL type code, both passed unchanged to
 * FunctionArgument.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.metadata.FunctionArgument;

/**
 * A parameter of a native procedure.
 */
public class NativeParameter extends FunctionArgument {

    public NativeParameter(String name, int sqlType) {
        super(name, sqlType);
    }
}
