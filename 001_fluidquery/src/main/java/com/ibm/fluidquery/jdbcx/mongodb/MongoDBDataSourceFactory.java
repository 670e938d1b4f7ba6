/*
 * Rebuilds a MongoDBDataSource from a naming Reference. It first lets the superclass load the
 * shared settings, then reads the lower-case keys that MongoDBDataSource writes.
 */
package com.ibm.fluidquery.jdbcx.mongodb;

import com.ibm.fluidquery.jdbcx.mongodbbase.BaseDataSource;
import com.ibm.fluidquery.jdbcx.mongodbcloud.CloudDataSourceReferenceLoader;

import javax.naming.Reference;

/** Turns the Reference of a MongoDBDataSource back into one: the cloud settings, then its own. */
public class MongoDBDataSourceFactory extends CloudDataSourceReferenceLoader {

    @Override
    protected void implLoadProperties(Reference ref, BaseDataSource ds) {
        super.implLoadProperties(ref, ds);
        MongoDBDataSource dataSource = (MongoDBDataSource) ds;
        dataSource.setServerName(value(ref, "servername"));
        dataSource.databaseName = value(ref, "databasename");
        dataSource.setUser(value(ref, "user"));
        dataSource.setPassword(value(ref, "password"));
        dataSource.schemaDefinition = value(ref, "schemadefinition");
        // Boolean.parseBoolean(null) is false, so an absent key, which the writer leaves out when
        // refreshSchema is false, restores false.
        dataSource.refreshSchema = Boolean.parseBoolean(value(ref, "refreshschema"));
        String port = value(ref, "portnumber");
        // A missing port or fetch size restores 0, mirroring the null the writer uses for 0. A
        // non-numeric value makes Integer.parseInt throw NumberFormatException.
        dataSource.portNumber = port == null ? 0 : Integer.parseInt(port);
        String fetch = value(ref, "nativefetchsize");
        dataSource.nativeFetchSize = fetch == null ? 0 : Integer.parseInt(fetch);
    }
}
