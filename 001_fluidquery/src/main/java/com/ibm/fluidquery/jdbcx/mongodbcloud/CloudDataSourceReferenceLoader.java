/*
 * Rebuilds a CloudDataSource's settings from a JNDI Reference as the reverse of
 * CloudDataSource.implAddProperties, reading the same keys and storing each parsed value in the
 * matching field.
 */
package com.ibm.fluidquery.jdbcx.mongodbcloud;

import com.ibm.fluidquery.jdbcx.mongodbbase.BaseDataSource;
import com.ibm.fluidquery.jdbcx.mongodbbase.BaseDataSourceFactory;

import javax.naming.RefAddr;
import javax.naming.Reference;

public class CloudDataSourceReferenceLoader extends BaseDataSourceFactory {
   static String revision = "$Revision: #1 $";
   
   @Override
   protected void implLoadProperties(Reference ref, BaseDataSource ds) {
      // The cast requires ds to be a CloudDataSource; any other type throws ClassCastException.
      CloudDataSource dataSource = (CloudDataSource)ds; 
      RefAddr addr;  
      try  {
         // A missing key leaves the field at its default, which matches the writer leaving out
         // integers that equal their defaults.
         if ((addr = ref.get("stmtcalllimit")) != null) {
            // A non-numeric value makes Integer.parseInt throw NumberFormatException, which this
            // method does not catch.
            dataSource.stmtCallLimit = Integer.parseInt((String)addr.getContent());
         }
         if ((addr = ref.get("stmtcalllimitbehavior")) != null) {
            dataSource.stmtCallLimitBehavior = (String)addr.getContent();
         }
         if ((addr = ref.get("readonly")) != null) {
            dataSource.readOnly = Boolean.parseBoolean((String)addr.getContent());
         }
         if ((addr = ref.get("configoptions")) != null) {
            // Only configOptions goes through its setter, so a null value becomes ""; the other
            // strings are assigned directly.
            dataSource.setConfigOptions((String)addr.getContent());
         }
         if ((addr = ref.get("NotExist")) != null) {
            dataSource.createDb = (String)addr.getContent();
         }
         if ((addr = ref.get("fetchsize")) != null) {
            dataSource.fetchSize = Integer.parseInt((String)addr.getContent());
         }
         if ((addr = ref.get("refreshdirtycache")) != null) {
            dataSource.refreshDirtyCache = Integer.parseInt((String)addr.getContent());
         }
         if ((addr = ref.get("transactionmode")) != null) {
            dataSource.transactionMode = (String)addr.getContent();
         }
         if ((addr = ref.get("logconfigfile")) != null) {
            dataSource.logConfigFile = (String)addr.getContent();
         }
      }
      catch (NullPointerException e) {    
      }
   }
}
