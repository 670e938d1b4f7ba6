/*
 * Holds the settings of a cloud data source as bean properties and writes them out in two forms:
 * as JNDI Reference address entries in implAddProperties, and as a semicolon-separated key=value
 * string in implGetPropertyNameValuePairs. The string setters turn null into the field's default.
 * Integer settings still at their default are left out of both forms, so a reader must fall back
 * to the same defaults. Before the inherited logging setup runs, spy attributes may be taken from
 * a logging configuration file, looked up by the subclass's actual database name.
 */
package com.ibm.fluidquery.jdbcx.mongodbcloud;

import com.ibm.fluidquery.jdbc.mongodbcloud.LogConfigReader;
import com.ibm.fluidquery.jdbcx.mongodbbase.BaseDataSource;

import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

public abstract class CloudDataSource extends BaseDataSource {
   static String revision = "$Revision: #1 $";
   
   // Call limit on number of JDBC calls per statement.
   protected int defaultStmtCallLimit = 0;
   /**
    * Copied from defaultStmtCallLimit when the object is built, so a later change to
    * defaultStmtCallLimit only decides whether the limit is written out; it does not change the
    * limit.
    */
   int stmtCallLimit = defaultStmtCallLimit;  
   /**
    * Default behaviour; setStmtCallLimitBehavior(null) restores it.
    */
   String stmtCallLimitBehavior = "ErrorAlways"; // issue error always
   boolean readOnly;
   String configOptions = "";
   String createDb = "NotExist";
   int fetchSize = 100;
   String transactionMode = "NoTransactions"; 
   String logConfigFile = "ddlogging.properties"; // default name
   int refreshDirtyCache = 1;
                  
   @Override
   protected void initializeLogging() {
      // The file is searched for the database name the subclass reports; a null result means the
      // file supplies no spy attributes.
      String actualDatabaseName = getActualDatabaseName();     
      String fileName = logConfigFile;   
      String fileSpyAttributes = LogConfigReader.readSpyAttributes(fileName, actualDatabaseName);

      // Use the attributes from the logging configuration file unless
      // spy attributes were already set.
      if(fileSpyAttributes != null && getSpyAttributes() == null) {
         this.setSpyAttributes(fileSpyAttributes);
      }

      // Runs after the spy attributes are settled, so the inherited setup sees the file's
      // attributes or the ones set earlier, which take precedence.
      super.initializeLogging();
   }

   /**
    * Subclasses supply the name that selects the entry in the logging configuration file.
    */
   protected abstract String getActualDatabaseName();
      
   // Getters and setters.
   public void setStmtCallLimit(int stmtCallLimit) {
      this.stmtCallLimit = stmtCallLimit;
   }

   public int getStmtCallLimit() {
      return stmtCallLimit;
   }

   public void setFetchSize(int fetchSize) {
      this.fetchSize = fetchSize;     
   } 
 
   public int getFetchSize() {
      return fetchSize;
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
      }  
      else {
         this.stmtCallLimitBehavior = stmtCallLimitBehavior;
      }
   }

   public String getStmtCallLimitBehavior() {
      return stmtCallLimitBehavior;
   }

   public boolean getReadOnly() {
      return readOnly;
   }

   public void setReadOnly(boolean readOnly) {
      this.readOnly = readOnly;
   }

   public String getConfigOptions() {
      return configOptions;
   }

   public void setConfigOptions(String configOptions) {
      if (configOptions == null) {      
         this.configOptions = "";
      }  
      else {
         this.configOptions = configOptions;
      }
   }

   public String getCreateDb() {
      return createDb;
   }

   public void setCreateDb(String createDb) {
      if (createDb == null) {
         this.createDb = "NotExist";
      }  
      else {
         this.createDb = createDb;
      }
   }

   public String getTransactionMode() {
      return transactionMode;
   }

   public void setTransactionMode(String transactionMode) {
      if (transactionMode == null) {
         this.transactionMode = "NoTransactions";
      }  
      else {
         this.transactionMode = transactionMode;
      }
   }  

   public String getLogConfigFile() {
      return logConfigFile;
   }

   public void setLogConfigFile(String logConfigFile) {
      if (logConfigFile == null) {
         this.logConfigFile = "ddlogging.properties";
      }  
      else {
         this.logConfigFile = logConfigFile;
      }
   }
   
   @Override
   protected void implAddProperties(Reference ref) {
      // Integers equal to their defaults are not added; for example, a fetchSize of 100 adds
      // nothing, while 250 adds "fetchsize"="250".
      if (this.stmtCallLimit != defaultStmtCallLimit)
         ref.add(new StringRefAddr("stmtcalllimit", Integer.toString(this.stmtCallLimit)));            
      ref.add(new StringRefAddr("stmtcalllimitbehavior", this.stmtCallLimitBehavior));
      ref.add(new StringRefAddr("readonly", new Boolean(this.readOnly).toString()));
      ref.add(new StringRefAddr("configoptions", this.configOptions));
      // createDb is stored under the key "NotExist", which is the key the reference loader reads
      // back; the name/value string uses "createdb" instead.
      ref.add(new StringRefAddr("NotExist", this.createDb));
      if (this.fetchSize != 100)
         ref.add(new StringRefAddr("fetchsize", Integer.toString(this.fetchSize)));
      if (this.refreshDirtyCache != 1)
          ref.add(new StringRefAddr("refreshdirtycache", Integer.toString(this.refreshDirtyCache)));
      ref.add(new StringRefAddr("transactionmode", this.transactionMode));
      ref.add(new StringRefAddr("logconfigfile", this.logConfigFile));
   }   
      
   @Override
   protected String implGetPropertyNameValuePairs() throws SQLException {
      // With all defaults the result is
      // "stmtcalllimitbehavior=ErrorAlways;readonly=false;configoptions=;createdb=NotExist;transactionmode=NoTransactions;logconfigfile=ddlogging.properties".
      StringBuffer buff = new StringBuffer();
      if (this.stmtCallLimit != this.defaultStmtCallLimit)
         append(buff, "stmtcalllimit", Integer.toString(this.stmtCallLimit));            
      append(buff, "stmtcalllimitbehavior", this.stmtCallLimitBehavior);
      append(buff, "readonly", Boolean.toString(this.readOnly));
      append(buff, "configoptions", this.configOptions);            
      append(buff, "createdb", this.createDb);
      if (this.fetchSize != 100)
         append(buff, "fetchsize", Integer.toString(this.fetchSize));
      if (this.refreshDirtyCache != 1)
         append(buff, "refreshdirtycache", Integer.toString(this.refreshDirtyCache));
      append(buff, "transactionmode", this.transactionMode);
      append(buff, "logconfigfile", this.logConfigFile);
      return buff.toString();
   }
   
   /**
    * Adds a separator only when the buffer already holds an entry, so the string has no leading or
    * trailing semicolon; keys and values are appended as they are.
    */
   protected static void append(StringBuffer buff, String key, String value) {
      if (buff.length() > 0) {
         buff.append(";");
      }
      buff.append(key + "=" + value);
   }   
}
