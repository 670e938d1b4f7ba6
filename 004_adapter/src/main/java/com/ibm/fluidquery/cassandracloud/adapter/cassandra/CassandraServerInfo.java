/*
 * Holds the Cassandra server version as text and as a single comparable number of the form
 * major*10000 + minor*100 + patch. setVersion parses a full dotted string strictly, while
 * readVersion takes three strings from a message and uses parseVersion, which tolerates short or
 * malformed input.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraMessage;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;
import com.ibm.fluidquery.cassandracloud.sql.error.SqlErrors;

import java.util.logging.Level;

public class CassandraServerInfo {
    private static String revisionTag="$Revision: #3 $";
    
    private String version = null;
    /**
     * For example, version "3.11.4" is stored as 3*10000 + 11*100 + 4 = 31104.
     */
    private long versionNumber = 0L;
    private String minorVersion = null;
    private String patchVersion = null;
    
    public static final int KIND_ZERO           = 0x0000;
    public static final int KIND_ONE            = 0x0001;    
    public static final int KIND_TWO            = 0x0002;
    
    public String getVersion() {
        return version;
    }

    /**
     * minorVersion and patchVersion are left unchanged here; only version and versionNumber are
     * set.
     */
    public void setVersion(String version) {
        this.version = version;
        String[] v = version.split("\\.");
        // This needs at least three numeric parts. "3.11" throws ArrayIndexOutOfBoundsException
        // and "3.x.1" throws NumberFormatException.
        versionNumber = Integer.parseInt(v[0])*10000 + Integer.parseInt(v[1])*100 + Integer.parseInt(v[2]);
    }
    
    public long getVersionNumber() {
        return versionNumber;
    }
    
    public String getMinorVersion() {
        return minorVersion;
    }
    
    public String getPatchVersion() {
        return patchVersion;
    }
    
    /**
     * Entries 0, 1 and 2 of the string values are taken in that order, so the read must give at
     * least three strings.
     */
    public void readVersion(CassandraMessage packet) throws SqlException {
        String[] info = AbstractStatement.read(packet, null).getStringValues();
        version = info[0];
        minorVersion = info[1];
        patchVersion = info[2];
        // The number comes from info[0] alone; parts that are missing or cannot be parsed count as
        // 0.
        int [] parsedVersionValues = parseVersion(version);
        versionNumber = parsedVersionValues[0] * 10000 +
        				parsedVersionValues[1] * 100 +
        				parsedVersionValues[2];
    }

    /**
     * Parse a (possibly truncated) version string containing up to 3 ints
     * separated by dot characters (.).  The first missing value indicates the
     * end of the version string.
     * 
     * @param version The version string to parse.
     * @return An int array with length 3 containing 0-3 integers parsed from
     * the given version string.
     */
    public static int[] parseVersion(String version) {
        // The array starts as zeros, so any part that is not parsed stays 0.
        int[] values = new int[3];

        try {
            int start = 0;
            int end = 0;
            int len = version.length();
            for (int i=0; i<3; i++) {
                // Once end reaches the length, the remaining slots are skipped. For "3.11",
                // values[0]=3 and values[1]=11; then end equals 4, so values[2] stays 0.
                if (end<len) {
                    end = version.indexOf('.', start);
                    // With no further dot, the rest of the string is the last part.
                    if (end == -1) {
                        end = len;
                    }
                    values[i] = Integer.parseInt(version.substring(start, end));
                    // start moves past the dot so that the next search begins in the next part.
                    start = end+1;
                }
            }

        } catch (Exception e) {
            // A null version also ends up here, because length() throws inside the try, and it is
            // logged as "Unable to parse: null".
            if (SqlErrors.LOGGER.isLoggable(Level.CONFIG)) {
                SqlErrors.LOGGER.logp(
                    Level.CONFIG, 
                    SqlErrors.LOGGER.getName(),
                    "CassandraServerInfo.parseDatabaseVersionNumber",
                    "Unable to parse: " + version, 
                    e );
            }
            // A partial result may have been filled in 'values'.
        }
        // For example, "3.x.1" returns {3,0,0} and "" returns {0,0,0}.
        return values;
    }
    
}
