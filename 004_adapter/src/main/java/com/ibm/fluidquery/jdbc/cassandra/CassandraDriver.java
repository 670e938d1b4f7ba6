/*
 * Registers itself with DriverManager when the class loads and opens a CassandraImplConnection for
 * each connection the base driver accepts. BaseDriver matches the "cassandra" sub-protocol and
 * hands the connection properties to openImplConnection.
 */
package com.ibm.fluidquery.jdbc.cassandra;

import com.ibm.fluidquery.jdbc.base.BaseDriver;
import com.ibm.fluidquery.jdbc.base.BaseImplConnection;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The Cassandra driver: jdbc:fluidquery:cassandra://host:port;KeyspaceName=...[;key=value]... opens a
 * CassandraImplConnection.
 */
public class CassandraDriver extends BaseDriver {

    static {
        try {
            // A failure to register fails class initialization, so the driver is never loaded half
            // set up.
            DriverManager.registerDriver(new CassandraDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    protected String getSubProtocol() {
        return "cassandra";
    }

    @Override
    protected BaseImplConnection openImplConnection(Properties properties) throws SQLException {
        // open either finishes or throws, so no half-open connection is returned.
        CassandraImplConnection connection = new CassandraImplConnection();
        connection.open(properties);
        return connection;
    }
}
