package com.ibm.fluidquery.cassandracloud.sql.types;

import java.util.ArrayList;

/**
 * The engine's catalogue of the SQL types that drivers declare.
 */
public final class SqlTypeRegistry {

    private static final SqlTypeRegistry INSTANCE = new SqlTypeRegistry();

    private final ArrayList<TypeKind> types = new ArrayList<TypeKind>();

    private SqlTypeRegistry() {
    }

    public static SqlTypeRegistry getInstance() {
        return INSTANCE;
    }

    synchronized void register(TypeKind type) {
        types.add(type);
    }

    /** The first registered type of the given java.sql.Types code, or null. */
    public synchronized TypeKind forSqlType(int sqlType) {
        for (TypeKind type : types) {
            if (type.getSqlType() == sqlType) {
                return type;
            }
        }
        return null;
    }
}
