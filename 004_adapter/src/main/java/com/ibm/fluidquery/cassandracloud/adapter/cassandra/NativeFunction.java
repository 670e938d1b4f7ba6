/*
 * Names a native adapter procedure and its NativeParameter list, both passed unchanged to
 * FunctionResult.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.metadata.FunctionResult;

/**
 * A native procedure of the adapter.
 */
public class NativeFunction extends FunctionResult {

    public NativeFunction(String name, NativeParameter[] parameters) {
        super(name, parameters);
    }
}
