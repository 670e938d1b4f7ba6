/*
 * Fixes size 1 and scale 0 under the JDBC BOOLEAN code.
 */
package com.ibm.fluidquery.mongodbcloud.sql.types;

import java.sql.Types;

/** The BOOLEAN type. */
public class BooleanTypeInfo extends SqlTypeInfo {

    public BooleanTypeInfo(int typeId) {
        super(Types.BOOLEAN, 1, 0, typeId);
    }
}
