/*
 * Registers a driver instance with DriverManager when the class loads. For URLs of its subprotocol
 * it builds and opens a SparkSQLImplConnection from the properties the base class hands over.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.base.BaseDriver;
import com.ibm.fluidquery.jdbc.base.BaseImplConnection;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The Spark SQL JDBC driver: jdbc:fluidquery:sparksql://host:port[;key=value]... opens a
 * SparkSQLImplConnection with the properties it reads.
 */
public class SparkSQLDriver extends BaseDriver
{
	/**
	 * Loading the class is enough to make the driver available. A registration failure becomes
	 * ExceptionInInitializerError, so the class then fails to load.
	 */
	static
	{
		try
		{
			DriverManager.registerDriver( new SparkSQLDriver() );
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError( e );
		}
	}

	@Override
	protected String getSubProtocol()
	{
		return "sparksql";
	}

	@Override
	protected BaseImplConnection openImplConnection( Properties properties ) throws SQLException
	{
		SparkSQLImplConnection connection = new SparkSQLImplConnection();
		// open connects and logs in before the connection is returned; if it throws, no connection
		// is handed out.
		connection.open( properties );
		return connection;
	}
}
