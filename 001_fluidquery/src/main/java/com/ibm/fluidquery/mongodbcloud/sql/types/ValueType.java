/*
 * Exposes only a type code; ColumnType returns its typeCode.
 */
package com.ibm.fluidquery.mongodbcloud.sql.types;

/** The type a caller asks a named result value in; the engine's column types are value types. */
public interface ValueType {

    int getTypeCode();
}
