/*
 * Adds to a named map node three public flags, all true at first, that say whether statements may
 * query, write or delete it.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.schematool;

/** A node the statements reach, with the operations they may run on it. */
public abstract class SchemaItem extends NameUtil {

    public boolean queryable = true;

    public boolean writable = true;

    public boolean deletable = true;

    protected SchemaItem(String name, String alias) {
        super(name, alias);
    }
}
