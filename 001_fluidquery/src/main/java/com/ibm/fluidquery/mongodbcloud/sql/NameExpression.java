/*
 * Carries an unresolved name string, tagged KIND_NAME, which is the same kind
 * SqlExpression.SqlName uses.
 */
package com.ibm.fluidquery.mongodbcloud.sql;

/** A name the adapter resolves itself, such as a field or an alias. */
public class NameExpression extends SqlExpression {

    private final String name;

    public NameExpression(String name) {
        super(KIND_NAME);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
