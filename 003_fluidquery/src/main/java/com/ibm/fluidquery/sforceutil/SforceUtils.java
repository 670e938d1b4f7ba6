/*
 * Parses the java.specification.version property as a float so that versions can be compared as
 * numbers. An absent or unparsable value gives 0.
 */
package com.ibm.fluidquery.sforceutil;

/**
 * Facts about the runtime the driver runs in.
 */
public final class SforceUtils {

    private SforceUtils() {
    }

    /** The Java specification version as a number: 1.7 for "1.7", 17.0 for "17". */
    public static float getJavaVersion() {
        String version = System.getProperty("java.specification.version", "0");
        try {
            return Float.parseFloat(version);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}
