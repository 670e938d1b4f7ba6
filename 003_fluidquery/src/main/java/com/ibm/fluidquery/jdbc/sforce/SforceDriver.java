/*
 * Registers the Salesforce JDBC driver with DriverManager when the class loads. For the sforce
 * subprotocol it opens a new SforceImplConnection with the given properties and returns it already
 * logged in.
 */
package com.ibm.fluidquery.jdbc.sforce;

import com.ibm.fluidquery.jdbc.base.BaseDriver;
import com.ibm.fluidquery.jdbc.base.BaseImplConnection;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The JDBC driver of the Salesforce part: jdbc:fluidquery:sforce://loginhost[;key=value]... opens a
 * SforceImplConnection. Its package holds the driver's resources, such as sforce.properties with
 * the build id.
 */
public class SforceDriver extends BaseDriver {

    static {
        try {
            DriverManager.registerDriver(new SforceDriver());
        } catch (SQLException e) {
            // A failed registration fails class initialization instead of leaving an unregistered
            // driver.
            throw new ExceptionInInitializerError(e);
        }
    }

    public SforceDriver() {
    }

    @Override
    protected String getSubProtocol() {
        return "sforce";
    }

    @Override
    protected BaseImplConnection openImplConnection(Properties properties) throws SQLException {
        SforceImplConnection connection = new SforceImplConnection();
        connection.open(properties);
        return connection;
    }
}
