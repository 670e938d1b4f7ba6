/*
 * A catalog node whose name and alias are both set from the one given name.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.schematool;

/** The catalog above the schemas, for a source that has one. */
public class CatalogSchema extends NameUtil {

    public CatalogSchema(String name) {
        super(name, name);
    }
}
