/*
 * Holds the settings of a cloud data source as mutable properties with defaults, and writes them
 * out either as entries of a JNDI Reference or as a semicolon-separated name=value string for the
 * base class. Subclasses supply the actual database name, which initializeLogging uses to look up
 * spy attributes in the configured log file before running the base logging setup. Each string
 * setter given null restores that setting's default instead of storing null. The statement call
 * limit, fetch size and dirty-cache refresh value are written only when they differ from their
 * defaults, and CloudDataSourcePropertyLoader reads the same reference keys back.
 */
package com.ibm.fluidquery.jdbcx.sforcecloud;

import com.ibm.fluidquery.jdbc.sforcecloud.SpyAttributesLoader;
import com.ibm.fluidquery.jdbcx.sforcebase.BaseDataSource;

import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

abstract public class CloudDataSource extends BaseDataSource {

    static String revision = "$Revision: #2 $";

    protected int defaultStmtCallLimit = 20;
    /**
     * Starts equal to defaultStmtCallLimit, and both output methods compare against that field, so
     * a limit of 50 is written as stmtcalllimit=50 while 20 is left out.
     */
    int stmtCallLimit = defaultStmtCallLimit;

    String stmtCallLimitBehavior = "ErrorAlways";

    boolean readOnly;

    String configOptions = "";
    String createDb = "NotExist";
    int fetchSize = 100;
    int refreshDirtyCache = 1;
    String transactionMode = "NoTransactions";
    String logConfigFile = "ddlogging.properties";

    @Override
    protected void initializeLogging() {

        String actualDatabaseName = getActualDatabaseName();
        String propfilename = this.logConfigFile;

        // The lookup reads logConfigFile at call time, so a custom file name must be set before
        // logging is initialized for it to take effect.
        String spy = SpyAttributesLoader.findSpyAttributes(propfilename, actualDatabaseName);

        // Spy attributes set explicitly take precedence over the log config file
        if (spy != null && getSpyAttributes() == null) {
            setSpyAttributes(spy);
        }
        // Runs after the spy attributes are settled, so the base setup can see a value taken from
        // the file when none was set explicitly.
        super.initializeLogging();
    }

    /**
     * Supplies the database name that initializeLogging passes to the spy attribute lookup.
     */
    abstract protected String getActualDatabaseName();

    public void setStmtCallLimit(int stmtCallLimit) {
        this.stmtCallLimit = stmtCallLimit;
    }

    public int getStmtCallLimit() {
        return this.stmtCallLimit;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public int getFetchSize() {
        return this.fetchSize;
    }

    public int getRefreshDirtyCache() {
        return refreshDirtyCache;
    }

    public void setRefreshDirtyCache(int refreshDirtyCache) {
        this.refreshDirtyCache = refreshDirtyCache;
    }

    public void setStmtCallLimitBehavior(String stmtCallLimitBehavior) {
        if (stmtCallLimitBehavior == null) {
            this.stmtCallLimitBehavior = "ErrorAlways";
        } else {
            this.stmtCallLimitBehavior = stmtCallLimitBehavior;
        }
    }

    public String getStmtCallLimitBehavior() {
        return this.stmtCallLimitBehavior;
    }

    public boolean getReadOnly() {
        return this.readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getConfigOptions() {
    	return this.configOptions;
    }

    public void setConfigOptions(String configOptions) {
        if (configOptions == null) {
            this.configOptions = "";
        } else {
            this.configOptions = configOptions;
        }
    }

    public String getCreateDb() {
        return createDb;
    }

    public void setCreateDb(String createDb) {
        if (createDb == null) {
            this.createDb = "NotExist";
        } else {
            this.createDb = createDb;
        }
    }

    public String getTransactionMode() {
        return transactionMode;
    }

    public void setTransactionMode(String transactionMode) {
        if (transactionMode == null) {
            this.transactionMode = "NoTransactions";
        } else {
            this.transactionMode = transactionMode;
        }
    }

    public String getLogConfigFile() {
        return logConfigFile;
    }

    public void setLogConfigFile(String logConfigFile) {
        if (logConfigFile == null) {
            this.logConfigFile = "ddlogging.properties";
        } else {
            this.logConfigFile = logConfigFile;
        }
    }

    @Override
    protected void implAddProperties(Reference ref) {
        // Only stmtcalllimit, fetchsize and refreshdirtycache are conditional here, each compared
        // to its default; all the other entries are added every time.
        if (this.stmtCallLimit != this.defaultStmtCallLimit) {
            ref.add(new StringRefAddr("stmtcalllimit", Integer
                    .toString(this.stmtCallLimit)));
        }
        {
            ref.add(new StringRefAddr("stmtcalllimitbehavior",
                    this.stmtCallLimitBehavior));
        }
        {
            ref.add(new StringRefAddr("readonly", new Boolean(this.readOnly).toString()));
        }
        {
            ref.add(new StringRefAddr("configoptions", this.configOptions));
        }
        {
            // The create-database setting is stored under the key NotExist, the same key
            // CloudDataSourcePropertyLoader reads it back from.
            ref.add(new StringRefAddr("NotExist", this.createDb));
        }
        if (this.fetchSize != 100) {
            ref.add(new StringRefAddr("fetchsize", Integer
                    .toString(this.fetchSize)));
        }
        if (this.refreshDirtyCache != 1) {
            ref.add(new StringRefAddr("refreshdirtycache", Integer
                    .toString(this.refreshDirtyCache)));
        }
        {
            ref.add(new StringRefAddr("transactionmode", this.transactionMode));
        }
        {
            ref.add(new StringRefAddr("logconfigfile", this.logConfigFile));
        }
    }

    @Override
    protected String implGetPropertyNameValuePairs() throws SQLException {
        // Uses the same default checks as implAddProperties, so a data source left at its defaults
        // yields
        // stmtcalllimitbehavior=ErrorAlways;readonly=false;configoptions=;createdb=NotExist;transactionmode=NoTransactions;logconfigfile=ddlogging.properties.
        StringBuffer buf = new StringBuffer();

        if (this.stmtCallLimit != this.defaultStmtCallLimit) {
            append(buf, "stmtcalllimit", Integer.toString(this.stmtCallLimit));
        }
        append(buf, "stmtcalllimitbehavior", this.stmtCallLimitBehavior);
        append(buf, "readonly", Boolean.toString(readOnly));
        append(buf, "configoptions", this.configOptions);
        // In this string the setting is named createdb, whereas the reference entry uses the key
        // NotExist.
        append(buf, "createdb", this.createDb);
        if (this.fetchSize != 100) {
            append(buf, "fetchsize", Integer.toString(this.fetchSize));
        }
        if (this.refreshDirtyCache != 1) {
            append(buf, "refreshdirtycache", Integer
                    .toString(this.refreshDirtyCache));
        }
        append(buf, "transactionmode", this.transactionMode);
        append(buf, "logconfigfile", this.logConfigFile);

        return buf.toString();
    }

    /**
     * Adds a semicolon before every pair except the first, so appending a=1 and then b=2 yields
     * a=1;b=2, and an empty value still produces name=.
     */
    protected static void append(StringBuffer buf, String name, String value) {
        if (buf.length() > 0) {
            buf.append(";");
        }
        buf.append(name + "=" + value);
    }
}
