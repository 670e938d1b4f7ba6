package com.ibm.fluidquery.mongodbcloud.adapter;

import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.util.HashMap;

/**
 * The config options of a mapping, which shape the relational map: identifier case and the suffix
 * given to reserved words, strict mode, and the adapter's own options. The options written by
 * appendOptions are the map's identity: two option sets with other identities give other maps.
 */
public abstract class ConnectionInfo extends PropertiesParser {

    public static final String UPPERCASE_IDENTIFIERS_KEY = "uppercaseidentifiers";
    public static final String IDENTIFIER_SUFFIX_KEY = "identifiersuffix";
    public static final String STRICT_MODE_KEY = "strictmode";

    private boolean uppercaseIdentifiers;

    private String identifierSuffix;

    private boolean strictMode;

    private boolean configStale;

    private boolean identityChanged;

    protected ConnectionInfo(HashMap<String, String> properties, String spec, AdapterErrors errors)
            throws SqlException {
        super(properties, spec, errors);
    }

    public static void addBaseProperties(HashMap<String, String> properties) {
        putKeyOnly(properties, UPPERCASE_IDENTIFIERS_KEY);
        putKeyOnly(properties, IDENTIFIER_SUFFIX_KEY);
        putKeyOnly(properties, STRICT_MODE_KEY);
    }

    public static void addProperty(HashMap<String, String> properties, String key) {
        putKeyOnly(properties, key);
    }

    @Override
    protected void validate() throws SqlException {
        readOptions();
    }

    protected void readOptions() throws SqlException {
        uppercaseIdentifiers = getBooleanProperty(UPPERCASE_IDENTIFIERS_KEY, Boolean.TRUE).booleanValue();
        identifierSuffix = getStringProperty(IDENTIFIER_SUFFIX_KEY, "_");
        strictMode = getBooleanProperty(STRICT_MODE_KEY, Boolean.FALSE).booleanValue();
    }

    protected void appendOptions(StringBuilder options) {
        options.append(UPPERCASE_IDENTIFIERS_KEY).append('=').append(uppercaseIdentifiers).append(';');
        options.append(IDENTIFIER_SUFFIX_KEY).append('=').append(identifierSuffix).append(';');
        options.append(STRICT_MODE_KEY).append('=').append(strictMode).append(';');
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
        return identifierSuffix;
    }

    public boolean isStrictMode() {
        return strictMode;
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
