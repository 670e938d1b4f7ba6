/*
 * Pairs a parameter name with an int type code, both fixed at construction.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

/** A parameter of a procedure: its name and engine type code. */
public class ParameterSpec extends MetaDatabaseBase {

    public final int typeCode;

    public ParameterSpec(String name, int typeCode) {
        this.name = name;
        this.typeCode = typeCode;
    }
}
