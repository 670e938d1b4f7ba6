/*
 * Parses a data source's settings string into values keyed by a static, process-wide registry that
 * subclasses fill through registerKey. A subclass registers its keys, calls loadSettings, and then
 * reads typed values with the readSetting overloads. Those overloads fall back to a default when a
 * key is absent and raise an invalid-setting error on malformed numbers or booleans.
 * getConnectionName rebuilds a masked text in registration order, while getConnectionKey returns
 * the raw string.
 */
package com.ibm.fluidquery.sforcecloud.adapter;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The settings of a data source, given as one string of key=value pairs separated by ';'. Keys are
 * matched without regard to case and must be registered by the adapter's settings class; a value
 * may be wrapped in parentheses or quotes to hold a ';'.
 */
public abstract class AdapterSettings {

    public static final String CATALOG_NAME = "SFORCE";

    public static final String SCHEMA_NAME = "SFORCE";

    /**
     * Shared by every subclass; registerKey and getConnectionName lock on it, and each key keeps
     * the spelling of its first registration.
     */
    private static final ArrayList<String> registeredKeys = new ArrayList<String>();

    private final String name;

    protected final ErrorUtil errors;

    private final HashMap<String, String> values = new HashMap<String, String>();

    protected AdapterSettings(String name, ErrorUtil errors) {
        // A null settings string becomes empty, so the loop in loadSettings never runs and no
        // value is set.
        this.name = name == null ? "" : name;
        this.errors = errors;
    }

    protected static void registerKey(String key) {
        synchronized (registeredKeys) {
            // A key that differs only in case from one already registered is not added, so findKey
            // always finds a single spelling.
            if (findKey(key) == null)
                registeredKeys.add(key);
        }
    }

    private static String findKey(String key) {
        for (String registered : registeredKeys)
            if (registered.equalsIgnoreCase(key))
                return registered;
        return null;
    }

    /** Splits the settings string into its values; an unknown key or a pair with no '=' is refused. */
    protected void loadSettings() throws SforceException {
        // Cleared first so that a reload reflects only the current string; a key given twice keeps
        // its last value, because put overwrites it.
        values.clear();
        int pos = 0;
        int length = name.length();
        while (pos < length) {
            int eq = name.indexOf('=', pos);
            int semi = name.indexOf(';', pos);
            // A segment with no '=' before the next ';' is refused unless it is only whitespace,
            // so the empty gap in 'a=1;;b=2' is skipped.
            if (eq < 0 || (semi >= 0 && semi < eq)) {
                String rest = (semi < 0 ? name.substring(pos) : name.substring(pos, semi)).trim();
                if (rest.length() > 0)
                    throw errors.invalidSetting(rest);
                pos = semi < 0 ? length : semi + 1;
                continue;
            }
            String key = name.substring(pos, eq).trim();
            int start = eq + 1;
            // Only spaces are skipped here, so that an opening parenthesis or quote is seen as the
            // first character of the value.
            while (start < length && name.charAt(start) == ' ')
                start++;
            int end;
            String value;
            char open = start < length ? name.charAt(start) : 0;
            // Example: for 'Filter=(a;b);User=x' the opener is '(', so the value is 'a;b'
            // untrimmed, and parsing resumes after the ';' that follows ')'; any text between the
            // closer and that ';' is dropped.
            char close = open == '(' ? ')' : open == '"' || open == '\'' ? open : 0;
            if (close != 0 && name.indexOf(close, start + 1) > 0) {
                end = name.indexOf(close, start + 1);
                value = name.substring(start + 1, end);
                end = name.indexOf(';', end);
            } else {
                // Reached also when an opener has no closer, in which case the opener stays part
                // of a plain value that ends at the next ';'.
                end = name.indexOf(';', start);
                value = (end < 0 ? name.substring(start) : name.substring(start, end)).trim();
            }
            // The key is checked only after its value is scanned; the value is stored under the
            // registered spelling, so value() finds it whatever case is asked for.
            String registered = findKey(key);
            if (registered == null)
                throw errors.invalidSetting(key);
            values.put(registered, value);
            pos = end < 0 ? length : end + 1;
        }
    }

    private String value(String key) {
        String registered = findKey(key);
        return registered == null ? null : values.get(registered);
    }

    protected String readSetting(String key, String defaultValue) {
        String value = value(key);
        return value == null ? defaultValue : value;
    }

    protected int readSetting(String key, int defaultValue) throws SforceException {
        String value = value(key);
        if (value == null || value.length() == 0)
            return defaultValue;
        try {
            // ' 42 ' yields 42, while an empty value never reaches this parse and gives the
            // default instead of an error.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw errors.invalidSetting(key);
        }
    }

    /** true/false, yes/no or 1/0, in any case. */
    protected boolean readSetting(String key, boolean defaultValue) throws SforceException {
        String value = value(key);
        if (value == null || value.length() == 0)
            return defaultValue;
        // Matching ignores case and surrounding spaces, so ' YES ' reads as true; any other word,
        // such as 'on', is refused.
        String v = value.trim().toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("1"))
            return true;
        if (v.equals("false") || v.equals("no") || v.equals("0"))
            return false;
        throw errors.invalidSetting(key);
    }

    /** Settings whose values are hidden wherever the settings are shown, such as passwords. */
    protected boolean isSecureSetting(String key) {
        return false;
    }

    /** The settings as given, with the values of secure settings masked; for logs. */
    public String getConnectionName() {
        // Keys come in registration order, not in the order given. For example, with user
        // registered before a secure pwd, 'pwd=x;user=u' prints as 'user=u;pwd=****'. Quoted
        // values lose their quotes.
        StringBuilder text = new StringBuilder();
        synchronized (registeredKeys) {
            for (String key : registeredKeys) {
                String value = values.get(key);
                if (value == null)
                    continue;
                if (text.length() > 0)
                    text.append(';');
                text.append(key).append('=').append(isSecureSetting(key) ? "****" : value);
            }
        }
        return text.toString();
    }

    /** The key under which connections with these settings share state. */
    public String getConnectionKey() {
        // This is the unparsed string, secure values included, so two data sources share state
        // only when their strings match exactly, including case and spacing.
        return name;
    }
}
