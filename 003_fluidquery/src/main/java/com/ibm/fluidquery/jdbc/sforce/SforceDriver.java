package com.ibm.fluidquery.jdbc.sforce;

/**
 * The JDBC driver of the Salesforce part; its package holds the driver's resources, such as
 * sforce.properties with the build id.
 */
public class SforceDriver {

    public SforceDriver() {
    }
}
