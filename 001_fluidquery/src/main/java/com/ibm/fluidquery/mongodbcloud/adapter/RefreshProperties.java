/*
 * Property parser for two refresh settings: the dirty-cache refresh level and whether to refresh
 * the schema. Subclasses register both keys with putRefreshDefaults before parsing, and validate
 * turns the parsed text into the fields the getters return.
 */
package com.ibm.fluidquery.mongodbcloud.adapter;

import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.util.HashMap;

public abstract class RefreshProperties
extends PropertiesParser
{
    static String revision = "$Revision: #1 $";

    public static final int DIRTY_CACHE_NONE = 0;


    public static final int DIRTY_CACHE_SYNC = 1;

    public static final int DEFAULT_REFRESH_LEVEL = DIRTY_CACHE_SYNC;

    public static final boolean DEFAULT_REFRESH_SCHEMA = false;

    public static final String refreshDirtyCacheKey = "refreshdirtycache";

    public static final String refreshSchemaKey = "refreshschema";


    /**
     * Stays 0 and false until validate runs, because the constructor only parses.
     */
    private int dirtyCacheRefresh;

    private boolean refreshSchema;


    protected RefreshProperties(HashMap<String,String> properties, String spec, AdapterErrors errorFactory)
    throws SqlException {
        super(properties, spec, errorFactory);
    }

    @Override
    protected void validate() throws SqlException {
        dirtyCacheRefresh = getIntProperty(refreshDirtyCacheKey, DEFAULT_REFRESH_LEVEL);
        refreshSchema = getBooleanProperty(refreshSchemaKey, DEFAULT_REFRESH_SCHEMA).booleanValue();
    }

    public abstract String getName();

    public int getDirtyCacheRefresh() {
        return dirtyCacheRefresh;
    }

    public boolean isRefreshSchema() {
        return refreshSchema;
    }

    /**
     * Maps both keys to themselves so the parser accepts them; without this step either key throws
     * unknownKey.
     */
    protected static void putRefreshDefaults(HashMap<String,String> props) {
        putKeyOnly(props, refreshDirtyCacheKey);
        putKeyOnly(props, refreshSchemaKey);
    }
}
