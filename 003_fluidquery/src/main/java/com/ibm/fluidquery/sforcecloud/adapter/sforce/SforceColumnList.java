package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataColumnList;

/**
 * A named list of argument descriptions.
 *
 */
class SforceColumnList extends MetadataColumnList
{
    /**
     * Create the description with the given name.
     *
     */
    SforceColumnList(String name, SforceArgumentMetadata[] arguments)
    {
        this.name = name;
        // The name is set before the arguments are added.
        addAll(arguments);
    }
}
