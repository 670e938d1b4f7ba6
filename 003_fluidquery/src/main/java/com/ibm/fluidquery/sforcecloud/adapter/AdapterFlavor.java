/*
 * Maps the numeric flavor code from a data source's settings to a store kind; fromCode scans the
 * four constants in order.
 */
package com.ibm.fluidquery.sforcecloud.adapter;

/**
 * The kind of data store behind a data source, by the code its settings give.
 */
public enum AdapterFlavor {
    SALESFORCE(0), SERVICEMAX(1), VEEVACRM(2), FINANCIALFORCE(3);

    private final int code;

    AdapterFlavor(int code) {
        this.code = code;
    }

    /** The flavor of the code, or null for an unknown code. */
    public static AdapterFlavor fromCode(int code) {
        for (AdapterFlavor flavor : values())
            if (flavor.code == code)
                return flavor;
        // Callers must handle null; for example, code 7 matches no constant and reaches this
        // return.
        return null;
    }
}
