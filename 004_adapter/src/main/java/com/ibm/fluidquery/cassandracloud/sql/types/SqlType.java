/*
 * States the SQL shape of a value as a java.sql.Types code with precision and scale.
 */
package com.ibm.fluidquery.cassandracloud.sql.types;

/**
 * The SQL shape of a value: its java.sql.Types code, precision and scale.
 */
public interface SqlType {

    int getSqlType();

    int getPrecision();

    int getScale();
}
