/*
 * Supplies the mongodb subprotocol and a connection factory to BaseDriver, and registers one
 * instance with DriverManager as soon as the class is loaded.
 */
package com.ibm.fluidquery.jdbc.mongodb;

import com.ibm.fluidquery.jdbc.base.BaseDriver;
import com.ibm.fluidquery.jdbc.base.BaseImplConnection;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The MongoDB driver: jdbc:fluidquery:mongodb://host:port;DatabaseName=...[;key=value]... opens a
 * MongoDBImplConnection. Its package holds the driver's resources, such as mongodb.properties with
 * the build id.
 */
public class MongoDBDriver extends BaseDriver {

    static {
        try {
            // Loading the class is enough to make this driver known to DriverManager.
            DriverManager.registerDriver(new MongoDBDriver());
        } catch (SQLException e) {
            // A failed registration fails class initialization, so the driver is never left loaded
            // but unregistered.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    protected String getSubProtocol() {
        return "mongodb";
    }

    @Override
    protected BaseImplConnection openImplConnection(Properties properties) throws SQLException {
        MongoDBImplConnection connection = new MongoDBImplConnection();
        // The connection is handed out only after open succeeds; an SQLException from open
        // propagates, and no connection is returned.
        connection.open(properties);
        return connection;
    }
}
