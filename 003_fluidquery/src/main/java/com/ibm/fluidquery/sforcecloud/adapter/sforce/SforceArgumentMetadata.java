/*
 * Stores a named argument and its ordinal in the inherited fields, for use by SforceColumnList; it
 * answers null for every string value and zero flags.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.ArgumentMetadata;

/**
 * A named argument with its ordinal.
 *
 */
class SforceArgumentMetadata extends ArgumentMetadata
{
    /**
     * Create the argument.
     *
     */
    SforceArgumentMetadata(String name, int order)
    {
        this.name = name;
        ordinal = order;
    }

    @Override
    public String getStringValue(int index) {
        return null;
    }
    
    @Override
    public int getFlags() {
        return 0;
    }
}
