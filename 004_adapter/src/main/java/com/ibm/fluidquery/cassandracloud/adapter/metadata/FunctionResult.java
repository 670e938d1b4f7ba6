package com.ibm.fluidquery.cassandracloud.adapter.metadata;

/**
 * A procedure an adapter offers, with its parameters.
 */
public class FunctionResult {

    private final String name;
    private final FunctionArgument[] arguments;

    public FunctionResult(String name, FunctionArgument[] arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    public String getName() {
        return name;
    }

    public FunctionArgument[] getArguments() {
        return arguments;
    }
}
