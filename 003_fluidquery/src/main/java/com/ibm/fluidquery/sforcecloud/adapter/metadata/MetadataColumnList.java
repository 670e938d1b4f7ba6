/*
 * Holds a procedure's name and its arguments in the order they were added. Subclasses set name and
 * call addAll.
 */
package com.ibm.fluidquery.sforcecloud.adapter.metadata;

import java.util.ArrayList;

/**
 * A procedure of the data source: its name and its arguments in order.
 */
public class MetadataColumnList {

    /**
     * Left for subclasses to set; it stays null otherwise.
     */
    protected String name;

    private final ArrayList<ArgumentMetadata> arguments = new ArrayList<ArgumentMetadata>();

    public String getName() {
        return name;
    }

    /**
     * Appends the arguments in array order after any that are already there, so calling it twice
     * repeats arguments.
     */
    protected void addAll(ArgumentMetadata[] list) {
        for (ArgumentMetadata argument : list)
            arguments.add(argument);
    }

    /** Whether its arguments are known; a procedure whose arguments are read from the source is prepared first. */
    public boolean isPrepared() {
        // Always true here; only an override can report otherwise.
        return true;
    }

    public int getArgumentCount() {
        return arguments.size();
    }

    public ArgumentMetadata getArgument(int i) {
        return arguments.get(i);
    }
}
