package com.ibm.fluidquery.cassandracloud.adapter.metadata;

import java.util.HashMap;
import java.util.Locale;

/**
 * Maps the names SQL uses, in any case, to the native names registered for schemas, tables
 * (and their aliases) and columns. Unregistered names map to themselves.
 */
public class NameMapper {

    private final boolean useSystemSchema;
    private final String defaultSchema;
    private final HashMap<String, String> names = new HashMap<String, String>();

    public NameMapper(boolean useSystemSchema, String defaultSchema) {
        this.useSystemSchema = useSystemSchema;
        this.defaultSchema = defaultSchema;
    }

    public boolean usesSystemSchema() {
        return useSystemSchema;
    }

    public String getDefaultSchema() {
        return defaultSchema;
    }

    private static String key(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part.toUpperCase(Locale.ROOT)).append('\u0000');
        }
        return sb.toString();
    }

    /** Registers a schema, a table of it and a column of that table; table and column may be null. */
    public void register(String schema, String table, String column) {
        names.putIfAbsent(key(schema), schema);
        if (table != null) {
            names.putIfAbsent(key(schema, table), table);
            if (column != null) {
                names.putIfAbsent(key(schema, table, column), column);
            }
        }
    }

    /** Registers a table and returns the native name under which it is held. */
    public String register(String schema, String table) {
        register(schema, table, null);
        return names.get(key(schema, table));
    }

    /** Registers a table with an alias that also names it, and a column of it when not null. */
    public void register(String schema, String table, String alias, String column) {
        register(schema, table, column);
        names.putIfAbsent(key(schema, alias), table);
    }

    /** The registered native name of a schema, or null. */
    public String lookup(String schema) {
        return names.get(key(schema));
    }

    public String mapSchemaName(String schema) {
        String name = lookup(schema);
        return name == null ? schema : name;
    }

    public String mapTableName(String schema, String table) {
        String name = names.get(key(mapSchemaName(schema), table));
        return name == null ? table : name;
    }

    public String mapColumnName(String schema, String table, String column) {
        String name = names.get(key(mapSchemaName(schema), mapTableName(schema, table), column));
        return name == null ? column : name;
    }
}
