/*
 * Carries only a name, set once in the constructor; it has no reading or writing of its own.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

/** A named entity a config file declares besides its users and map. */
public class MetaEntity extends MetaDatabaseBase {

    public MetaEntity(String name) {
        this.name = name;
    }
}
