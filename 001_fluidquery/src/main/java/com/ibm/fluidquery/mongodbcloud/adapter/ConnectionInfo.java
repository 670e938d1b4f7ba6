/*
 * Parses a mapping's config option spec through PropertiesParser and holds the identifier-case
 * option plus two status flags. validate only delegates to readOptions, which subclasses can
 * extend to read their own keys. appendOptions writes options back as key=value; pairs for
 * getBaseConfigString and getConfigString to build on. getIdentity is the base config string, so
 * only options placed there tell one map from another.
 */
package com.ibm.fluidquery.mongodbcloud.adapter;

import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.util.HashMap;

/**
 * The config options of a mapping, which shape the relational map: identifier case, and the
 * adapter's own options. Upper-cased identifiers also make the schema map's names strict (upper
 * case); a reserved word as a name gets the suffix "_". The options written by appendOptions are
 * the map's identity: two option sets with other identities give other maps.
 */
public abstract class ConnectionInfo extends PropertiesParser {

    public static final String UPPERCASE_IDENTIFIERS_KEY = "uppercaseidentifiers";

    private static final String IDENTIFIER_SUFFIX = "_";

    private boolean uppercaseIdentifiers;

    /**
     * configStale and identityChanged are only stored here; this class never sets or reads them
     * itself.
     */
    private boolean configStale;

    private boolean identityChanged;

    protected ConnectionInfo(HashMap<String, String> properties, String spec, AdapterErrors errors)
            throws SqlException {
        super(properties, spec, errors);
    }

    /**
     * Puts the key with no value into the given map, exactly as addProperty does for any key.
     */
    public static void addBaseProperties(HashMap<String, String> properties) {
        putKeyOnly(properties, UPPERCASE_IDENTIFIERS_KEY);
    }

    public static void addProperty(HashMap<String, String> properties, String key) {
        putKeyOnly(properties, key);
    }

    @Override
    protected void validate() throws SqlException {
        readOptions();
    }

    protected void readOptions() throws SqlException {
        // An absent key defaults to true, so identifiers are upper-cased unless the spec turns
        // this off.
        uppercaseIdentifiers = getBooleanProperty(UPPERCASE_IDENTIFIERS_KEY, Boolean.TRUE).booleanValue();
    }

    protected void appendOptions(StringBuilder options) {
        // Writes, for example, "uppercaseidentifiers=true;"; the trailing ';' separates it from
        // any option appended after it.
        options.append(UPPERCASE_IDENTIFIERS_KEY).append('=').append(uppercaseIdentifiers).append(';');
    }

    /** The options that make the map's identity. */
    public abstract String getBaseConfigString();

    /** All the options, as the config file keeps them. */
    public abstract String getConfigString();

    public String getIdentity() {
        return getBaseConfigString();
    }

    public boolean isUppercaseIdentifiers() {
        return uppercaseIdentifiers;
    }

    public String getIdentifierSuffix() {
        return IDENTIFIER_SUFFIX;
    }

    /** Names in the schema map are upper-cased as the identifiers are. */
    public boolean isStrictMode() {
        return uppercaseIdentifiers;
    }

    public boolean isConfigStale() {
        return configStale;
    }

    public void setConfigStale(boolean configStale) {
        this.configStale = configStale;
    }

    public boolean isIdentityChanged() {
        return identityChanged;
    }

    public void setIdentityChanged(boolean identityChanged) {
        this.identityChanged = identityChanged;
    }
}
