/*
 * Holds the MongoDB connection settings of a data source and opens connections from them. The same
 * settings travel three ways: into a naming Reference through implAddProperties, into a name=value
 * string through implGetPropertyNameValuePairs, and into driver Properties plus a
 * jdbc:fluidquery:mongodb URL through getConnection. Fields are package-visible so
 * MongoDBDataSourceFactory can set them directly when it rebuilds an instance. A zero port or
 * fetch size and a false refreshSchema are passed as null, which the factory reads back as those
 * same defaults.
 */
package com.ibm.fluidquery.jdbcx.mongodb;

import com.ibm.fluidquery.jdbc.mongodb.MongoDBDriver;
import com.ibm.fluidquery.jdbcx.mongodbcloud.CloudDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Reference;
import javax.sql.DataSource;

/** The MongoDB driver's data source: its connections are opened by MongoDBDriver with these settings. */
public class MongoDBDataSource extends CloudDataSource implements DataSource {

    private static final long serialVersionUID = 1L;

    int portNumber;

    String databaseName;

    String schemaDefinition;

    int nativeFetchSize;

    boolean refreshSchema;

    @Override
    protected String getActualDatabaseName() {
        return "mongodb";
    }

    @Override
    protected String getFactoryClassName() {
        return MongoDBDataSourceFactory.class.getName();
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getSchemaDefinition() {
        return schemaDefinition;
    }

    public void setSchemaDefinition(String schemaDefinition) {
        this.schemaDefinition = schemaDefinition;
    }

    public int getNativeFetchSize() {
        return nativeFetchSize;
    }

    public void setNativeFetchSize(int nativeFetchSize) {
        this.nativeFetchSize = nativeFetchSize;
    }

    public boolean getRefreshSchema() {
        return refreshSchema;
    }

    public void setRefreshSchema(boolean refreshSchema) {
        this.refreshSchema = refreshSchema;
    }

    /** The settings of this data source as name=value pairs: the cloud ones, then its own. */
    private String[][] ownSettings() {
        // The lower-case keys here are the ones MongoDBDataSourceFactory reads back by name, so
        // renaming one on either side alone loses that setting. A null value marks a setting left
        // at its default.
        return new String[][] { {"servername", getServerName()},
            {"portnumber", portNumber == 0 ? null : "" + portNumber}, {"databasename", databaseName},
            {"user", getUser()}, {"password", getPassword()}, {"schemadefinition", schemaDefinition},
            {"nativefetchsize", nativeFetchSize == 0 ? null : "" + nativeFetchSize},
            {"refreshschema", refreshSchema ? "true" : null} };
    }

    @Override
    protected void implAddProperties(Reference ref) {
        super.implAddProperties(ref);
        addAll(ref, ownSettings());
    }

    @Override
    protected String implGetPropertyNameValuePairs() throws SQLException {
        return appendAll(super.implGetPropertyNameValuePairs(), ownSettings());
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        // Uses the user and password passed in, not the stored ones. The keys are mixed-case,
        // unlike the lower-case Reference keys.
        Properties properties = properties(new String[][] { {"DatabaseName", databaseName}, {"user", user},
            {"password", password}, {"SchemaDefinition", schemaDefinition},
            {"NativeFetchSize", nativeFetchSize == 0 ? null : "" + nativeFetchSize},
            {"RefreshSchema", refreshSchema ? "true" : null}, {"ConfigOptions", getConfigOptions()},
            {"CreateDb", getCreateDb()} });
        String url = "jdbc:fluidquery:mongodb://" + (getServerName() == null ? "" : getServerName())
                + (portNumber == 0 ? "" : ":" + portNumber);
        return new MongoDBDriver().connect(url, properties);
    }
}
