/*
 * Holds the adapter's connection settings. The static block registers this adapter's property
 * names next to the base ones in one shared defaults map, and that map is passed to the superclass
 * constructor. The constructor then calls readOptions to fill the fields, falling back to
 * defaults, and builds two cached config strings. readOptions must run before appendOptions,
 * because appendOptions writes the schemaFormat field into the string.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.adapter.AdapterErrors;
import com.ibm.fluidquery.mongodbcloud.adapter.ConnectionInfo;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.util.HashMap;

public class ConnectionOptions extends ConnectionInfo {
	private static String revision = "$Revision: #2 $";

	/* create the property defaults */
	static HashMap<String, String> properties = new HashMap<String, String>();
	static {
		// One map is shared by every instance; getPropertyDefaults returns this same object, so a
		// change made through it is seen by all later connections.
		addBaseProperties(properties);

		addProperty(properties, ConnectionOptions.COLUMN_DISCOVERY_SAMPLE_SIZE_KEY);
		addProperty(properties, ConnectionOptions.DEFAULT_VARCHAR_SIZE_KEY);
		addProperty(properties, ConnectionOptions.LEADING_UNDERSCORE_REPLACEMENT_KEY);
		addProperty(properties, ConnectionOptions.SCHEMA_FORMAT_KEY);
		addProperty(properties, ConnectionOptions.SAMPLE_SET_KEY);
	}

	/* property names */
	public static final String DEFAULT_VARCHAR_SIZE_KEY = "defaultvarcharsize";
	public static final int DEFAULT_VARCHAR_SIZE = 4000;

	public static final String LEADING_UNDERSCORE_REPLACEMENT_KEY = "leadingunderscorereplacement";
	public static final String DEFAULT_LEADING_UNDERSCORE_REPLACEMENT = "_";

	public static final String COLUMN_DISCOVERY_SAMPLE_SIZE_KEY = "columndiscoverysamplesize";
	public static final int DEFAULT_COLUMN_DISCOVERY_SAMPLE_SIZE = 1000;

	public static final String SCHEMA_FORMAT_KEY = "schemaformat";
	public static final String SCHEMA_FORMAT_NORMALIZE_ALL = "normalizeAll";
	public static final String FLATTEN = "flatten";
	public static final String DEFAULT_SCHEMA_FORMAT = SCHEMA_FORMAT_NORMALIZE_ALL;

	public static final String SAMPLE_SET_KEY = "sampleset";
	public static final String DEFAULT_SAMPLE_SET = "";

	/* mongodb specific properties */
	private int columnDiscoverySampleSize;
	private int defaultVarcharSize;
	private String leadingUnderscoreReplacement;
	private String schemaFormat;
	private String sampleSet;

	/* properties cached strings */
	private String baseConfigString;
	private String configString;

	protected ConnectionOptions(String connectionString, AdapterErrors errorFactory)
			throws SqlException {
		super(properties, connectionString, errorFactory);
		// The fields must be set before any string is built, since appendOptions and the appends
		// below read them.
		readOptions();

		StringBuilder options = new StringBuilder();
		appendOptions(options);
		// The base string holds the inherited options plus schemaformat. The full string adds the
		// sample size, varchar size, underscore replacement and sample set.
		baseConfigString = options.toString();

		// Each entry is written as key=value;, for example columndiscoverysamplesize=1000; when no
		// value was given.
		options.append(COLUMN_DISCOVERY_SAMPLE_SIZE_KEY);
		options.append("=");
		options.append(columnDiscoverySampleSize);
		options.append(";");

		options.append(DEFAULT_VARCHAR_SIZE_KEY);
		options.append("=");
		options.append(defaultVarcharSize);
		options.append(";");

		options.append(LEADING_UNDERSCORE_REPLACEMENT_KEY);
		options.append("=");
		options.append(leadingUnderscoreReplacement);
		options.append(";");

		options.append(SAMPLE_SET_KEY);
		options.append("=");
		options.append(sampleSet);
		options.append(";");

		configString = options.toString();
	}

	@Override
	protected void appendOptions(StringBuilder stringBuilder) {
		super.appendOptions(stringBuilder);

		stringBuilder.append(SCHEMA_FORMAT_KEY);
		stringBuilder.append("=");
		stringBuilder.append(schemaFormat);
		stringBuilder.append(";");
	}

	@Override
	protected void readOptions() throws SqlException {
		super.readOptions();

		// The fallback of -1 means any negative value, given or missing, becomes 1000, while an
		// explicit 0 is kept.
		columnDiscoverySampleSize = getIntProperty(COLUMN_DISCOVERY_SAMPLE_SIZE_KEY, -1);
		if (columnDiscoverySampleSize < 0) {
			columnDiscoverySampleSize = DEFAULT_COLUMN_DISCOVERY_SAMPLE_SIZE;
		}

		// A value below 1 is not a usable column width, so 0 or a negative number is replaced with
		// 4000, the same as a missing key.
		defaultVarcharSize = getIntProperty(DEFAULT_VARCHAR_SIZE_KEY, DEFAULT_VARCHAR_SIZE);
		if (defaultVarcharSize < 1) {
			defaultVarcharSize = DEFAULT_VARCHAR_SIZE;
		}

		// These string options are not checked: whatever text is given is stored as it is.
		leadingUnderscoreReplacement = getStringProperty(LEADING_UNDERSCORE_REPLACEMENT_KEY,
				DEFAULT_LEADING_UNDERSCORE_REPLACEMENT);

		schemaFormat = getStringProperty(SCHEMA_FORMAT_KEY, DEFAULT_SCHEMA_FORMAT);

		sampleSet = getStringProperty(SAMPLE_SET_KEY, DEFAULT_SAMPLE_SET);
	}

	@Override
	public String getBaseConfigString() {
		return baseConfigString;
	}

	@Override
	public String getConfigString() {
		return configString;
	}

	public int getColumnDiscoverySampleSize() {
		return columnDiscoverySampleSize;
	}

	public int getDefaultVarcharSize() {
		return defaultVarcharSize;
	}

	public String getLeadingUnderscoreReplacement() {
		return leadingUnderscoreReplacement;
	}

	public String getSchemaFormat() {
		return schemaFormat;
	}

	public String getSampleSet() {
		return sampleSet;
	}

	/**
	 * The caller receives the live static map, not a copy.
	 */
	public static HashMap<String, String> getPropertyDefaults() {
		return properties;
	}
}
