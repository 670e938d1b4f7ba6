/*
 * Parses a connection property string into named values during construction, using a key table
 * that maps accepted keys to property names. Tokens come from PropertyTokens; each recognised
 * key's non-empty value is stored, and the raw text of every token not masked by isMaskedKey is
 * kept as a remainder. Typed getters read stored values with defaults, and subclasses turn them
 * into fields in validate, which the constructor does not call.
 */
package com.ibm.fluidquery.mongodbcloud.adapter;

import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.util.HashMap;
import java.util.Map;

public abstract class PropertiesParser {

	static String revision = "$Revision: #1 $";

	protected final AdapterErrors errorFactory;
	private String source;
	private HashMap<String, String> values;
	private StringBuilder unparsed = new StringBuilder();
	protected final HashMap<String, String> properties;

	/**
	 * A null spec is treated as empty. An unknown key throws unknownKey; a token with an empty key
	 * is not looked up, but its text still goes to the remainder. When a key appears twice, the
	 * later value wins.
	 */
	protected PropertiesParser(HashMap<String, String> basyKeys,
			String propSpec, AdapterErrors errorFact) throws SqlException {
		errorFactory = errorFact;
		String spec = propSpec;
		if (spec == null) {
			spec = "";
		}
		properties = basyKeys;
		source = spec;
		values = new HashMap<String, String>();
		PropertyTokens tokens = new PropertyTokens(source, errorFact);
		int from = tokens.start();
		int to = tokens.end();
		while (from < to) {
			boolean masked = false;
			int len = tokens.nextLength(from);
			String key = tokens.key();

			if (key.length() != 0) {
				String name = basyKeys.get(key);
				if (name == null) {
					throw errorFact.unknownKey(key);
				}
				if (isInvalidKey(name)) {
					throw errorFact.unknownKey(key);
				}
				masked = isMaskedKey(name);

				String value = tokens.value();
				// An empty value leaves any earlier value for that property in place.
				if (value.length() != 0) {
					setProperty(name, value);
				}
			}

			if (!masked) {
				String part = source.substring(from, from + len);
				unparsed.append(part);
			}
			from += len;
		}
	}

	/**
	 * Returns the concatenated text of all unmasked tokens, in input order.
	 */
	public String getRemainder() {
		return unparsed.toString();
	}

	final void setProperty(String property, String value) {
		String current = values.get(property);
		if (current != null) {
			values.remove(property);
		}
		values.put(property, value);
	}

	protected String getStringProperty(String prop, String defaultValue) {
		String value = values.get(prop);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	protected abstract void validate() throws SqlException;

	/**
	 * Non-integer text throws badValue for the property instead of falling back to the default.
	 */
	protected int getIntProperty(String prop, int defaultValue)
			throws SqlException {
		String raw = values.get(prop);
		if (raw == null) {
			return defaultValue;
		}
		try {
			int result = Integer.parseInt(raw);
			return result;
		} catch (NumberFormatException nfe) {
			throw errorFactory.badValue(prop);
		}
	}

	/**
	 * Any stored value other than "true", ignoring case, gives false.
	 */
	protected Boolean getBooleanProperty(String prop, Boolean defaultValue) {
		String raw = values.get(prop);
		if (raw == null) {
			return defaultValue;
		}
		return Boolean.parseBoolean(raw);
	}

	final boolean isInvalidKey(String key) {
		return false;
	}

	protected boolean isMaskedKey(String key) {
		return false;
	}

	/**
	 * putKeyOnly registers a key under its own name; putEntry lets a key stand for a different
	 * property name.
	 */
	protected static void putKeyOnly(HashMap<String, String> table, String key) {
		table.put(key, key);
	}

	protected static void putEntry(HashMap<String, String> table, String key, String property) {
		table.put(key, property);
	}

	/**
	 * Joins stored values as name="value" pairs separated by commas, with null written unquoted;
	 * the order follows HashMap iteration and is not fixed.
	 */
	protected final String toConnectionString() {
		StringBuilder connString = new StringBuilder();
		for (Map.Entry entry : values.entrySet()) {
			connString.append(connString.length() == 0 ? ""
					: ",").append((String) entry.getKey()).append('=').append(
					entry.getValue() == null ? "null"
							: '"' + (String) entry.getValue() + '"');
		}
		return connString.toString();
	}
}
