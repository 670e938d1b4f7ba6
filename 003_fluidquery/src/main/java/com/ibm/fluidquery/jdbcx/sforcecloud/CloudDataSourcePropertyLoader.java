/*
 * Restores a CloudDataSource's settings from a JNDI Reference by reading each key that
 * CloudDataSource.implAddProperties writes and assigning its content to the matching field.
 */
package com.ibm.fluidquery.jdbcx.sforcecloud;

import com.ibm.fluidquery.jdbcx.sforcebase.BaseDataSource;
import com.ibm.fluidquery.jdbcx.sforcebase.DataSourcePropertyLoader;

import javax.naming.RefAddr;
import javax.naming.Reference;

public class CloudDataSourcePropertyLoader extends DataSourcePropertyLoader {

    static String revision = "$Revision: #1 $";

    @Override
    protected void implLoadProperties(Reference ref, BaseDataSource ds) {

        // Assumes the base loader passes a CloudDataSource; any other type fails here with
        // ClassCastException.
        CloudDataSource tds = (CloudDataSource) ds;

        try {
            RefAddr stmtCallLimitAddr = null;
            // A key missing from the reference leaves its field unchanged, which on a new data
            // source means the default, matching the entries implAddProperties omits.
            if ((stmtCallLimitAddr = ref.get("stmtcalllimit")) != null)
                tds.stmtCallLimit = Integer
                        .parseInt((String) stmtCallLimitAddr.getContent());
            RefAddr stmtCallLimitBehaviorAddr = null;
            if ((stmtCallLimitBehaviorAddr = ref.get("stmtcalllimitbehavior")) != null)
                tds.stmtCallLimitBehavior = (String) stmtCallLimitBehaviorAddr
                        .getContent();

            RefAddr readOnly = null;
            if ((readOnly = ref.get("readonly")) != null)
                tds.readOnly = Boolean.parseBoolean((String)readOnly.getContent());

            RefAddr configOptions = null;
            // Only this value goes through its setter, so null content becomes an empty string;
            // the other string fields are assigned directly.
            if ((configOptions = ref.get("configoptions")) != null)
                tds.setConfigOptions((String) configOptions.getContent());

            RefAddr createDb = null;
            // Read from the NotExist key, which is where implAddProperties stores createDb.
            if ((createDb = ref.get("NotExist")) != null)
                tds.createDb = (String) createDb.getContent();

            RefAddr fetchSizeAddr = null;
            // The content must be a decimal integer string; otherwise parseInt throws
            // NumberFormatException out of this method.
            if ((fetchSizeAddr = ref.get("fetchsize")) != null)
                tds.fetchSize = Integer
                        .parseInt((String) fetchSizeAddr.getContent());

            RefAddr refreshDirtyCacheAddr = null;
            if ((refreshDirtyCacheAddr = ref.get("refreshdirtycache")) != null)
                tds.refreshDirtyCache = Integer
                        .parseInt((String) refreshDirtyCacheAddr.getContent());

            RefAddr transactionModeAddr = null;
            if ((transactionModeAddr = ref.get("transactionmode")) != null)
                tds.transactionMode = (String) transactionModeAddr.getContent();

            RefAddr logConfigFileAddr = null;
            if ((logConfigFileAddr = ref.get("logconfigfile")) != null)
                tds.logConfigFile = (String) logConfigFileAddr.getContent();

        } catch (NullPointerException ex) {
            // Properties loaded so far are kept; the rest stay at their defaults.
        }
    }

}
