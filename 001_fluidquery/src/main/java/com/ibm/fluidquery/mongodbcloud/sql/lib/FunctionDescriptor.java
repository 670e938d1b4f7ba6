/*
 * Pairs a function name with its argument values, which are read back by count and index.
 */
package com.ibm.fluidquery.mongodbcloud.sql.lib;

/** A function of a statement as an adapter is asked to run it: its name and arguments. */
public class FunctionDescriptor {

    private final String name;

    private final Object[] arguments;

    public FunctionDescriptor(String name, Object[] arguments) {
        this.name = name;
        // The array is kept, not copied, so later changes by the caller show through; getArgument
        // throws for an index outside 0 to count - 1.
        this.arguments = arguments;
    }

    public String getName() {
        return name;
    }

    public int getArgumentCount() {
        return arguments.length;
    }

    public Object getArgument(int index) {
        return arguments[index];
    }
}
