/*
 * Looks up one data source's spy attributes in a properties file, loading the whole file afresh on
 * each call.
 */
package com.ibm.fluidquery.jdbc.mongodbcloud;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the logging configuration file of the cloud data sources: a properties file whose key
 * "<database name>.spyAttributes" holds the spy attributes of that data source.
 */
public final class LogConfigReader {

    private LogConfigReader() {
    }

    /** The spy attributes the file sets for the database, or null when the file or key is absent. */
    public static String readSpyAttributes(String fileName, String databaseName) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(fileName)) {
            properties.load(in);
        } catch (IOException e) {
            return null;
        }
        return properties.getProperty(databaseName + ".spyAttributes");
    }
}
