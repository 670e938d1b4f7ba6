/*
 * Describes the boolean type with precision 1 and scale 0.
 */
package com.ibm.fluidquery.cassandracloud.sql.types;

import java.sql.Types;

/**
 * The boolean type.
 */
public class BooleanSqlType extends TypeKind {

    public BooleanSqlType(int nativeType) {
        super(Types.BOOLEAN, 1, 0, nativeType);
    }

    @Override
    public int getKind() {
        // Kind 3 reports the size from the type's own precision, which is 1.
        return 3;
    }
}
