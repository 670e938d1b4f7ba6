/*
 * Adds to a named map node the abstract linkTo hook by which it takes over another node's
 * description.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.schematool;

/** A node that can stand for another one in a second place of the map, such as a copied column. */
public abstract class SchemaNode extends NameUtil {

    protected SchemaNode(String name, String alias) {
        super(name, alias);
    }

    /** Takes over the source's description; with copyAll also its children. */
    public abstract void linkTo(SchemaNode source, boolean copyAll);
}
