/*
 * Provides the single registry instance that type constructors receive.
 */
package com.ibm.fluidquery.cassandracloud.sql.types;

/**
 * The engine's handle through which drivers declare their SQL types.
 */
public final class SqlTypeRegistry {

    private static final SqlTypeRegistry INSTANCE = new SqlTypeRegistry();

    private SqlTypeRegistry() {
    }

    public static SqlTypeRegistry getInstance() {
        return INSTANCE;
    }
}
