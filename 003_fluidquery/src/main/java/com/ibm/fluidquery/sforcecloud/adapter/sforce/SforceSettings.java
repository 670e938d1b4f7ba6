package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.AdapterSettings;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.sforce.soap.partner.QueryOptions;

/**
 * This class wraps the settings of the Sforce adapter and validates them when
 * they are loaded.
 */
public class SforceSettings extends AdapterSettings {
	// ---------------------------------------------------------------------
	// Variable(s)
	// ---------------------------------------------------------------------

	/**
	 * The String representation of the current version of this class.
	 */
	@SuppressWarnings("nls")
	private static String REVISION = "$Revision: #6 $";

	// ---------------------------------------------------------------------
	// Constant(s)
	// ---------------------------------------------------------------------

	/**
	 * Flag value for synchronous operation
	 */
	public static final int ASYNC_DISABLED = 0;

	/**
	 * Flag value for asynchronous operation
	 */
	public static final int ASYNC_ENABLED = 1;

	/**
	 * Flag value turning serialization off
	 */
	public static final int SERIALIZE_OFF = 0;

	/**
	 * Flag value turning serialization on
	 */
	public static final int SERIALIZE_ON = 1;

	// ---------------------------------------------------------------------
	// Constant(s)
	// ---------------------------------------------------------------------

	/**
	 * Query setting, either ASYNC_DISABLED or ASYNC_ENABLED.
	 */
	public static final String KEY_BULK_ASYNC = "bulkloadasync"; //$NON-NLS-1$

	/**
	 * Query setting, determines which concurrency mode to use when making calls
	 * to the Bulk API. It can be either "Parallel" or "Serial"
	 */
	public static final String KEY_BULK_CONCURRENCY_MODE = "bulkloadconcurrencymode"; //$NON-NLS-1$

	/**
	 * Query setting, determines how long to wait between calls to the server
	 * to check on the status of a bulk load job.
	 */
	public static final String KEY_BULK_POLL_INTERVAL = "bulkloadpollinterval"; //$NON-NLS-1$

	/**
	 * Query setting, determines when to use the bulk load API.
	 */
	public static final String KEY_BULK_THRESHOLD = "bulkloadthreshold"; //$NON-NLS-1$

	/**
	 * Query setting, number of records in each batch for bulk load.
	 */
	public static final String KEY_BULK_BATCH_SIZE = "bulkloadbatchsize"; //$NON-NLS-1$

	/**
	 * Query setting, determines if the bulk load API can be used or not
	 */
	public static final String KEY_ENABLE_BULK_LOAD = "enablebulkload"; //$NON-NLS-1$

	/**
	 * Setting key; User name configuration setting.
	 */
	public static final String KEY_USER_ID = "userid"; //$NON-NLS-1$

	/**
	 * Setting key; Password configuration setting.
	 */
	public static final String KEY_PASSWORD = "password"; //$NON-NLS-1$

	/**
	 * Setting key; Security token Setting.
	 */
	public static final String KEY_SECURITY_TOKEN = "securitytoken"; //$NON-NLS-1$

	/**
	 * Setting key; Query results fetch size Setting.
	 */
	public static final String KEY_WS_FETCH_SIZE = "wsfetchsize"; //$NON-NLS-1$

	/**
	 * Setting key; Sforce connection log-in host Setting.
	 */
	public static final String KEY_LOGIN_HOST = "loginhost"; //$NON-NLS-1$

	/**
	 * Setting key; web service timeout setting.
	 */
	public static final String KEY_WS_TIMEOUT = "wstimeout"; //$NON-NLS-1$

	/**
	 * Setting key; web service data compression, "compress" or "none"
	 */
	public static final String KEY_WS_COMPRESS_DATA = "wscompressdata"; //$NON-NLS-1$

	/**
	 * Setting key; web service retry count.
	 */
	public static final String KEY_WS_RETRY_COUNT = "wsretrycount"; //$NON-NLS-1$

	/**
	 * Setting key; flag to enable test procs.
	 */
	public static final String KEY_ENABLE_TEST_PROCS = "enabletestprocs"; //$NON-NLS-1$

	/**
	 * Setting key; Max number of objects to describe
	 */
	public static final String KEY_MAX_DESCRIBE_OBJECTS = "maxdescribeobjects"; //$NON-NLS-1$

	/**
	 * Setting key; for proxy host name
	 */
	public static final String KEY_PROXY_HOST = "proxyhost"; //$NON-NLS-1$

	/**
	 * Setting key; for proxy port number
	 */
	public static final String KEY_PROXY_PORT = "proxyport"; //$NON-NLS-1$

	/**
	 * Setting key; for proxy user
	 */
	public static final String KEY_PROXY_USER = "proxyuser"; //$NON-NLS-1$

	/**
	 * Setting key; for proxy password
	 */
	public static final String KEY_PROXY_PASSWORD = "proxypassword"; //$NON-NLS-1$

	/**
	 * Setting key; for serializing the creation of Columns
	 */
	public static final String KEY_SERIALIZE_CREATE_COLUMNS = "serializecreatecolumns"; //$NON-NLS-1$

	/**
	 * Setting key; for logging the SOAP requests and responses
	 */
	public static final String KEY_LOG_SOAP = "logsoap"; //$NON-NLS-1$

	/**
	 * Setting key; determines the D2C data store ID to use
	 */
	public static final String KEY_D2C_DATASTORE_ID = "d2cdatastoreid"; //$NON-NLS-1$

	/**
	 * Setting key; determines if HTTP chunking should be enabled or not
	 */
	public static final String KEY_ENABLE_HTTP_CHUNKING = "enablehttpchunking"; //$NON-NLS-1$

	// ---------------------------------------------------------------------
	// Default values
	// ---------------------------------------------------------------------
	public static final int DEFAULT_BULK_ASYNC = 0; // disabled
	public static final int DEFAULT_BULK_POLL_INTERVAL = 10;
	public static final SforceConcurrencyMode DEFAULT_CONCURRENCY_MODE = SforceConcurrencyMode
			.getDefault();
	public static final int DEFAULT_BULK_THRESHOLD = 4000; // 4K
	public static final int DEFAULT_BULK_BATCH_SIZE = 0;
	public static final int DEFAULT_BULK_ENABLED = 0;
	public static final int MAX_WS_FETCH_SIZE = 2000; // Max fetch Size
	public static final int DEFAULT_WS_TIMEOUT = 120; // 2 minutes
	public static final int DEFAULT_WS_RETRY_COUNT = 0;
	public static final String DEFAULT_LOGIN_HOST = "login.salesforce.com"; //$NON-NLS-1$
	public static final int DEFAULT_MAX_DESCRIBE_OBJECTS = 100; // 100
	public static final boolean DEFAULT_ENABLE_HTTP_CHUNKING = true;

	// ---------------------------------------------------------------------
	// Class Initializer
	// ---------------------------------------------------------------------
	static {
		// Runs once when the class loads, before any instance is created.
		registerKey(KEY_BULK_ASYNC);
		registerKey(KEY_BULK_CONCURRENCY_MODE);
		registerKey(KEY_BULK_POLL_INTERVAL);
		registerKey(KEY_BULK_THRESHOLD);
		registerKey(KEY_BULK_BATCH_SIZE);
		registerKey(KEY_ENABLE_BULK_LOAD);
		registerKey(KEY_USER_ID);
		registerKey(KEY_PASSWORD);
		registerKey(KEY_SECURITY_TOKEN);
		registerKey(KEY_WS_FETCH_SIZE);
		registerKey(KEY_LOGIN_HOST);
		registerKey(KEY_WS_TIMEOUT);
		registerKey(KEY_WS_COMPRESS_DATA);
		registerKey(KEY_WS_RETRY_COUNT);
		registerKey(KEY_ENABLE_TEST_PROCS);
		registerKey(KEY_MAX_DESCRIBE_OBJECTS);
		registerKey(KEY_PROXY_HOST);
		registerKey(KEY_PROXY_PORT);
		registerKey(KEY_PROXY_USER);
		registerKey(KEY_PROXY_PASSWORD);
		registerKey(KEY_SERIALIZE_CREATE_COLUMNS);
		registerKey(KEY_LOG_SOAP);
		registerKey(KEY_D2C_DATASTORE_ID);
		registerKey(KEY_ENABLE_HTTP_CHUNKING);
		// The schema keys of the same data source string, which ConnectionProperties reads.
		registerKey(ConnectionProperties.KEY_MODE);
		registerKey(ConnectionProperties.KEY_NAME_MODE);
		registerKey(ConnectionProperties.KEY_QUERY_MODE);
		registerKey(ConnectionProperties.KEY_ROWID_MODE);
		registerKey(ConnectionProperties.KEY_INTEGER_MAPPING);
		registerKey(ConnectionProperties.KEY_VARCHAR_LENGTH);
	}
	// ---------------------------------------------------------------------
	// Variable(s)
	// ---------------------------------------------------------------------

	private int bulkAsync;
	private int bulkPollInterval;
	private int bulkThreshold;
	private int bulkBatchSize;
	private boolean bulkEnabled;
	private SforceConcurrencyMode concurrencyMode;

	private String userId;
	private String password;

	private String securityToken;

	private int wsFetchSize;
	private String loginHost;
	private int wsTimeout;
	private int wsRetryCount;

	private int compressData;
	private int enableTestProcs;

	private int maxDescribeObjects;
	private String proxyHost;
	private int proxyPort;
	private String proxyUser;
	private String proxyPassword;

	private int serializeCreateColumns;
	private int logSoap;
	private int d2cDatastoreId;
	private boolean enableHttpChunking;

	/**
	 * connectionKey holds only the host and user, while fullConnectionKey also holds the password
	 * and security token.
	 */
	final String fullConnectionKey;
	final String connectionKey;
	final QueryOptions queryOptions;
	final int timeoutMillis;

	// ---------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------

	/**
	 * Creates the settings of the given name and loads and validates them.
	 * 
	 * @param name
	 *            The name of the settings.
	 * @param context
	 *            The error factory context.
	 * 
	 * @exception SforceException
	 *                If some settings are not valid.
	 */
	SforceSettings(String name, ErrorFactory context) throws SforceException {
		super(name, context);
		// This must run before the keys below are built, because they read loginHost, userId,
		// password and securityToken.
		loadSettings();
		// Example: login host "Login.Salesforce.com" and user "User1" give
		// "loginhost=login.salesforce.com;userid=user1". The full key then appends ";" and the
		// lowercased password and token, with no separator between those two.
		StringBuilder connectionKey = new StringBuilder();
		connectionKey.append(KEY_LOGIN_HOST);
		connectionKey.append("="); //$NON-NLS-1$
		connectionKey.append(loginHost.toLowerCase());
		connectionKey.append(";"); //$NON-NLS-1$
		connectionKey.append(KEY_USER_ID);
		connectionKey.append("="); //$NON-NLS-1$
		connectionKey.append(userId.toLowerCase());
		this.connectionKey = connectionKey.toString();
		connectionKey.append(";"); //$NON-NLS-1$
		connectionKey.append(password.toLowerCase());
		connectionKey.append(securityToken.toLowerCase());
		this.fullConnectionKey = connectionKey.toString();
		this.queryOptions = new QueryOptions();
		// wsFetchSize is already between 1 and 2000 here, because loadSettings maps 0 to 2000.
		this.queryOptions.setBatchSize(this.wsFetchSize);
		// Seconds to milliseconds: the default 120 gives 120000. wsTimeout is only checked for
		// being negative, so values above 2147483 overflow int.
		this.timeoutMillis = wsTimeout * 1000; // In milli seconds
	}

	// ---------------------------------------------------------------------
	// AdapterSettings method(s) implemented
	// ---------------------------------------------------------------------

	@Override
	protected void loadSettings() throws SforceException {
		super.loadSettings();

		this.userId = readSetting(KEY_USER_ID, ""); //$NON-NLS-1$
		this.password = readSetting(KEY_PASSWORD, ""); //$NON-NLS-1$
		this.securityToken = readSetting(KEY_SECURITY_TOKEN, ""); //$NON-NLS-1$
		this.wsFetchSize = readSetting(KEY_WS_FETCH_SIZE, 0);

		// The valid range is 0 to 2000. 0 means use the maximum, so 0 and 2000 behave the same.
		if (this.wsFetchSize < 0 || this.wsFetchSize > MAX_WS_FETCH_SIZE) {
			throw errors.outOfRange(KEY_WS_FETCH_SIZE, 0, MAX_WS_FETCH_SIZE);
		} else if (this.wsFetchSize == 0) {
			this.wsFetchSize = MAX_WS_FETCH_SIZE;
		}

		this.loginHost = readSetting(KEY_LOGIN_HOST, DEFAULT_LOGIN_HOST);
		// 0 is accepted; only negative values are rejected.
		this.wsTimeout = readSetting(KEY_WS_TIMEOUT, DEFAULT_WS_TIMEOUT); // 2
																			// minutes.
		if (this.wsTimeout < 0) {
			throw errors.invalidSetting(KEY_WS_TIMEOUT);
		}

		this.wsRetryCount = readSetting(KEY_WS_RETRY_COUNT,
				DEFAULT_WS_RETRY_COUNT);
		if (this.wsRetryCount < 0) {
			throw errors.invalidSetting(KEY_WS_RETRY_COUNT);
		}
		// Matched case-insensitively, and only "compress" and "none" are valid. An absent setting
		// turns compression on (1).
		String tmp = readSetting(KEY_WS_COMPRESS_DATA, (String) null);
		if (tmp != null) {
			tmp = tmp.toLowerCase();
			if (tmp.equals("compress")) { //$NON-NLS-1$
				this.compressData = 1;
			} else if (tmp.equals("none")) { //$NON-NLS-1$
				this.compressData = 0;
			} else {
				throw errors.invalidSetting(KEY_WS_COMPRESS_DATA);
			}
		} else {
			this.compressData = 1;
		}

		this.bulkPollInterval = readSetting(KEY_BULK_POLL_INTERVAL,
				DEFAULT_BULK_POLL_INTERVAL);
		// Must be at least 1; the default is 10.
		if (this.bulkPollInterval <= 0) {
			throw errors.invalidSetting(KEY_BULK_POLL_INTERVAL);
		}

		// "parallel" or "serial" in any case. An absent setting gives DEFAULT_CONCURRENCY_MODE.
		tmp = readSetting(KEY_BULK_CONCURRENCY_MODE, (String) null);
		if (tmp != null) {
			tmp = tmp.toLowerCase();
			if (tmp.equals("parallel")) { //$NON-NLS-1$
				this.concurrencyMode = SforceConcurrencyMode.PARALLEL;
			} else if (tmp.equals("serial")) { //$NON-NLS-1$
				this.concurrencyMode = SforceConcurrencyMode.SERIAL;
			} else {
				throw errors.invalidSetting(KEY_BULK_CONCURRENCY_MODE);
			}
		} else {
			this.concurrencyMode = DEFAULT_CONCURRENCY_MODE;
		}

		this.bulkThreshold = readSetting(KEY_BULK_THRESHOLD,
				DEFAULT_BULK_THRESHOLD);
		// 0 is accepted here and for the batch size below; negative values throw.
		if (this.bulkThreshold < 0) {
			throw errors.invalidSetting(KEY_BULK_THRESHOLD);
		}

		this.bulkBatchSize = readSetting(KEY_BULK_BATCH_SIZE,
				DEFAULT_BULK_BATCH_SIZE);
		if (this.bulkBatchSize < 0) {
			throw errors.invalidSetting(KEY_BULK_BATCH_SIZE);
		}

		this.bulkEnabled = readSetting(KEY_ENABLE_BULK_LOAD, (Boolean) false);

		this.bulkAsync = readSetting(KEY_BULK_ASYNC,
				DEFAULT_BULK_ASYNC);
		// Only the exact values 0 and 1 are accepted.
		if (this.bulkAsync != ASYNC_DISABLED && this.bulkAsync != ASYNC_ENABLED) {
			throw errors.invalidSetting(KEY_BULK_ASYNC);
		}

		// Read without any range check, like serializeCreateColumns, logSoap and d2cDatastoreId
		// below.
		this.enableTestProcs = readSetting(KEY_ENABLE_TEST_PROCS, 0);

		this.maxDescribeObjects = readSetting(KEY_MAX_DESCRIBE_OBJECTS,
				DEFAULT_MAX_DESCRIBE_OBJECTS);
		// Accepts 20 to 100 inclusive, and the default of 100 is the upper bound.
		if (this.maxDescribeObjects > 100 | this.maxDescribeObjects < 20) {
			throw errors.invalidSetting(KEY_MAX_DESCRIBE_OBJECTS);
		}

		this.proxyHost = readSetting(KEY_PROXY_HOST, ""); //$NON-NLS-1$
		this.proxyPort = readSetting(KEY_PROXY_PORT, 0);
		// The default is 0; only negative values are rejected here.
		if (this.proxyPort < 0) {
			throw errors.invalidSetting(KEY_PROXY_PORT);
		}

		this.proxyUser = readSetting(KEY_PROXY_USER, ""); //$NON-NLS-1$

		this.proxyPassword = readSetting(KEY_PROXY_PASSWORD, ""); //$NON-NLS-1$
		this.serializeCreateColumns = readSetting(KEY_SERIALIZE_CREATE_COLUMNS,
				SERIALIZE_OFF);
		this.logSoap = readSetting(KEY_LOG_SOAP, 0);
		this.d2cDatastoreId = readSetting(KEY_D2C_DATASTORE_ID, 0);
		this.enableHttpChunking = readSetting(KEY_ENABLE_HTTP_CHUNKING,
				DEFAULT_ENABLE_HTTP_CHUNKING);
	}

	@Override
	protected boolean isSecureSetting(String key) {
		// This compares references, not content. Only the KEY_ constants themselves, or strings
		// interned to the same instance, count as secure. A key built at runtime with the same
		// text returns false.
		if (key == KEY_PASSWORD || key == KEY_SECURITY_TOKEN
				|| key == KEY_PROXY_PASSWORD) {
			return true;
		}
		return false;
	}

	// ---------------------------------------------------------------------
	// Getters
	// ---------------------------------------------------------------------

	/**
	 * @return The user id
	 */
	public String getUserId() {
		return this.userId;
	}

	/**
	 * @return The password
	 */
	public String getPassword() {
		return this.password;
	}

	/**
	 * @return The security token
	 */
	public String getSecurityToken() {
		return this.securityToken;
	}

	/**
	 * @return The Sforce Web Service fetch size for queries
	 */
	public int getWsFetchSize() {
		return this.wsFetchSize;
	}

	/**
	 * @return The Sforce login host
	 */
	public String getLoginHost() {
		return this.loginHost;
	}

	/**
	 * Get the wsTimeout setting.
	 * 
	 * @return The wsTimeout
	 */
	public int getWsTimeout() {
		return this.wsTimeout;
	}

	/**
	 * Get the wsRetry Count.
	 * 
	 * @return The wsRetryCount
	 */
	public int getWsRetryCount() {
		return this.wsRetryCount;
	}

	/**
	 * Get the compressData setting.
	 * 
	 * @return The compressData setting.
	 */
	public int getCompressData() {
		return this.compressData;
	}

	/**
	 * Get the bulkLoadPollInterval setting.
	 * 
	 * @return The interval to wait before next status check on the bulk load.
	 */
	public int getBulkPollInterval() {
		return this.bulkPollInterval;
	}

	/**
	 * Get the concurrencyMode setting.
	 * 
	 * @return The SforceConcurrencyMode.
	 */
	public SforceConcurrencyMode getConcurrencyMode() {
		return this.concurrencyMode;
	}

	/**
	 * Get the bulkLoadThreshold setting.
	 * 
	 * @return The value used to determine if an insert or load should use bulk
	 *         API or not.
	 */
	public int getBulkThreshold() {
		return this.bulkThreshold;
	}

	/**
	 * Get the bulkLoadBatchSize setting.
	 * 
	 * @return The value used to determine the batch size when using the bulk
	 *         load API.
	 */
	public int getBulkBatchSize() {
		return this.bulkBatchSize;
	}

	/**
	 * Get the bulkLoadEnabled setting.
	 * 
	 * @return To determine if bulk API can used or not
	 */
	public boolean isBulkLoadEnabled() {
		return this.bulkEnabled;
	}

	@Override
	public String getConnectionKey() {
		return this.connectionKey;
	}

	/**
	 * Determines if queries should be executed Synchronously or
	 * Asynchronously
	 * 
	 * @return ASYNC_ENABLED or ASYNC_DISABLED
	 */
	public int getBulkAsyncMode() {
		return this.bulkAsync;
	}

	/**
	 * Determines if Adapter test procedures should be enabled or not.
	 * 
	 * @return 1 if should enable otherwise 0
	 */
	public int getEnableTestProcs() {
		return this.enableTestProcs;
	}

	/**
	 * The max number of objects the SforceAdapter will attempt to describe.
	 * 
	 * @return A value between 20 and 100
	 */
	public int getMaxDescribeObjects() {
		return this.maxDescribeObjects;
	}

	/**
	 * The host name in which to access proxy service
	 * 
	 * @return The string machine name
	 */
	public String getProxyHost() {
		return this.proxyHost;
	}

	/**
	 * The host port in which to access proxy service
	 * 
	 * @return The integer number
	 */
	public int getProxyPort() {
		return this.proxyPort;
	}

	/**
	 * The user name in which to access proxy service
	 * 
	 * @return The user name if any otherwise an empty string
	 */
	public String getProxyUser() {
		return this.proxyUser;
	}

	/**
	 * The user password in which to access proxy service
	 * 
	 * @return The user password if any otherwise an empty string
	 */
	public String getProxyPassword() {
		return this.proxyPassword;
	}

	/**
	 * Returns the flag which controls the serializing the creation of column
	 * objects
	 * 
	 * @return 1 if create should be serialized; 0 otherwise
	 */
	public int getSerializeCreateColumns() {
		return this.serializeCreateColumns;
	}

	/**
	 * Returns the flag which controls the logging of Sforce SOAP
	 * Request/Response
	 * 
	 * @return 1 if SOAP traffic should be logged; 0 otherwise
	 */
	public int getLogSoap() {
		return this.logSoap;
	}

	/**
	 * Determines the D2C data store ID to use
	 * 
	 * @return the datastore ID
	 */
	public int getD2cDatastoreId() {
		return this.d2cDatastoreId;
	}

	/**
	 * Determines if HTTP chunking should be enabled or not
	 * 
	 * @return true if should enable otherwise false
	 */
	public boolean isHttpChunkingEnabled() {
		return this.enableHttpChunking;
	}
}
