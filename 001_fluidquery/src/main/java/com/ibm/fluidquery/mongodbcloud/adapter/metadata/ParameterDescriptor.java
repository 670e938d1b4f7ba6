/*
 * Pairs a procedure name with its parameter array; the array is stored as passed, and
 * getParameters returns that same array.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

/** A procedure an adapter offers, by name, with its parameters. */
public class ParameterDescriptor extends MetaDatabaseBase {

    private final ParameterSpec[] parameters;

    public ParameterDescriptor(String name, ParameterSpec[] parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public ParameterSpec[] getParameters() {
        return parameters;
    }
}
