/*
 * Loads a properties file named by a path and picks one entry from it, preferring a key prefixed
 * with the database name over the plain key. open tries the path as a file on disk first and falls
 * back to the class path resource of that name. A missing file, a missing resource or a read
 * failure ends as null rather than an exception.
 */
package com.ibm.fluidquery.jdbc.sforcecloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the spy attributes of a data source from a logging configuration file: the value of
 * "&lt;database name&gt;.spyattributes", else of "spyattributes". The file is looked for on disk,
 * then on the class path.
 */
public final class SpyAttributesLoader {

    private SpyAttributesLoader() {
    }

    /** The spy attributes for the database, or null when the file or the key is missing. */
    public static String findSpyAttributes(String configFile, String databaseName) {
        if (configFile == null)
            return null;
        Properties properties = new Properties();
        try (InputStream in = open(configFile)) {
            if (in == null)
                return null;
            properties.load(in);
        } catch (IOException e) {
            return null;
        }
        // With databaseName "orders", "orders.spyattributes" is looked up first; a null name skips
        // straight to the plain key.
        String value = databaseName == null ? null : properties.getProperty(databaseName + ".spyattributes");
        return value != null ? value : properties.getProperty("spyattributes");
    }

    private static InputStream open(String configFile) throws IOException {
        File file = new File(configFile);
        if (file.isFile())
            return new FileInputStream(file);
        return SpyAttributesLoader.class.getClassLoader().getResourceAsStream(configFile);
    }
}
