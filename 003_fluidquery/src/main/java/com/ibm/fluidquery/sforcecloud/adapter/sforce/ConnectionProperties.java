/*
 * Parses the schema options out of the data source string after handing the whole string to
 * ConnectionInfo. Each pair is split at its first '=', and its key is lowercased and matched
 * against the six option keys. A recognized value must be a decimal integer in range, or
 * construction fails with invalidSetting.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.ConnectionInfo;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * The connection's schema options, read from its data source string of key=value pairs
 * separated by ';' (keys in any case). Keys that are not schema options are left to the
 * settings.
 */
class ConnectionProperties extends ConnectionInfo
{
    static final String KEY_MODE = "mode";
    static final String KEY_NAME_MODE = "namemode";
    static final String KEY_QUERY_MODE = "querymode";
    static final String KEY_ROWID_MODE = "rowidmode";
    static final String KEY_INTEGER_MAPPING = "integermapping";
    static final String KEY_VARCHAR_LENGTH = "varcharlength";

    /** Which audit and custom columns are shown (0 to 3). */
    private int mode;
    /** 0 strips the __c suffix of custom names. */
    private int nameMode;
    /** 1 reads with queryAll, so deleted rows are included. */
    private int queryMode;
    /** 1 names the key column ROWID and the system columns SYS_*. */
    private int rowIdMode;
    /** 0 maps numbers of scale 0 and precision up to 9 to INTEGER. */
    private int integerMapping;
    /** The length given to text columns whose length is not known. */
    private int varcharLength = 255;

    ConnectionProperties(String dataSource, ErrorFactory errors) throws SforceException
    {
        super(dataSource);
        // For example, Mode=2; VARCHARLENGTH=1000 sets mode to 2 and varcharLength to 1000; a key
        // given twice keeps its last value.
        for (String pair : dataSource.split(";"))
        {
            int eq = pair.indexOf('=');
            // Pieces without '=' are ignored, so an empty string or a trailing ';' leaves every
            // default in place.
            if (eq < 0)
                continue;
            String key = pair.substring(0, eq).trim().toLowerCase();
            // Text after the first '=' is kept whole, so a=b=c has key a and text b=c.
            String text = pair.substring(eq + 1).trim();
            if (!key.equals(KEY_MODE) && !key.equals(KEY_NAME_MODE) && !key.equals(KEY_QUERY_MODE)
                && !key.equals(KEY_ROWID_MODE) && !key.equals(KEY_INTEGER_MAPPING)
                && !key.equals(KEY_VARCHAR_LENGTH))
                continue;
            int value;
            try
            {
                // Integer.parseInt accepts a leading sign, so +2 is read as 2, while 2.0 or an
                // empty text fails.
                value = Integer.parseInt(text);
            }
            catch (NumberFormatException e)
            {
                throw errors.invalidSetting(key);
            }
            // varcharlength must be at least 1, with no upper bound; every other option must lie
            // in 0 to 3, so mode=4 or namemode=-1 fails.
            if (value < 0 || (key.equals(KEY_VARCHAR_LENGTH) ? value == 0 : value > 3))
                throw errors.invalidSetting(key);
            // The final else can only be varcharlength, since all other keys were skipped above.
            if (key.equals(KEY_MODE))
                mode = value;
            else if (key.equals(KEY_NAME_MODE))
                nameMode = value;
            else if (key.equals(KEY_QUERY_MODE))
                queryMode = value;
            else if (key.equals(KEY_ROWID_MODE))
                rowIdMode = value;
            else if (key.equals(KEY_INTEGER_MAPPING))
                integerMapping = value;
            else
                varcharLength = value;
        }
    }

    final int getMode()
    {
        return mode;
    }

    final int getNameMode()
    {
        return nameMode;
    }

    final int getQueryMode()
    {
        return queryMode;
    }

    final int getRowIdMode()
    {
        return rowIdMode;
    }

    final int getIntegerMapping()
    {
        return integerMapping;
    }

    final int getVarcharLength()
    {
        return varcharLength;
    }
}
