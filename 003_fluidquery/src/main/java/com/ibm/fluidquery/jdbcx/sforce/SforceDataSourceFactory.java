/*
 * Rebuilds a SforceDataSource from its JNDI Reference: the parent loader restores the cloud
 * settings first, then the four settings SforceDataSource writes are read under the same lowercase
 * names.
 */
package com.ibm.fluidquery.jdbcx.sforce;

import com.ibm.fluidquery.jdbcx.sforcebase.BaseDataSource;
import com.ibm.fluidquery.jdbcx.sforcecloud.CloudDataSourcePropertyLoader;

import javax.naming.Reference;

/** Turns the Reference of a SforceDataSource back into one: the cloud settings, then its own. */
public class SforceDataSourceFactory extends CloudDataSourcePropertyLoader {

    @Override
    protected void implLoadProperties(Reference ref, BaseDataSource ds) {
        super.implLoadProperties(ref, ds);
        // A Reference written by another data source type fails here with ClassCastException.
        SforceDataSource dataSource = (SforceDataSource) ds;
        dataSource.setServerName(value(ref, "servername"));
        dataSource.setUser(value(ref, "user"));
        dataSource.setPassword(value(ref, "password"));
        dataSource.securityToken = value(ref, "securitytoken");
    }
}
