/*
 * Counts the data-source calls of one statement. A caller may reserve a planned number of calls up
 * front and must call beforeCall before each call. A behavior string equal to ErrorAlways in any
 * case turns on the early check.
 */
package com.ibm.fluidquery.sforcecloud.adapter;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * The number of calls to the data source that one statement may make. A limit of 0 sets no limit.
 * With the behavior "ErrorAlways" a statement that would go past it fails before its first call;
 * otherwise it runs until a call would go past it.
 */
public class CallBudget {

    public static final String ERROR_ALWAYS = "ErrorAlways";

    private final int limit;
    private final boolean errorAlways;
    private int used;

    public CallBudget(int limit, String behavior) {
        this.limit = limit;
        this.errorAlways = ERROR_ALWAYS.equalsIgnoreCase(behavior);
    }

    public int getUsed() {
        return used;
    }

    /** Checks that the given number of further calls fits the limit, when failing early is asked. */
    public void reserve(int calls) throws SforceException {
        // This only checks and never counts. For example, with limit 10, 8 calls used and
        // ErrorAlways, reserving 3 fails because 11 exceeds 10; without ErrorAlways nothing is
        // thrown here.
        if (errorAlways && limit > 0 && used + calls > limit)
            throw exceeded();
    }

    /** Counts one call, failing when it goes past the limit. */
    public void beforeCall() throws SforceException {
        // This fails once used already equals the limit. With limit 2, the first two calls pass
        // and raise used to 2, and the third throws without being counted.
        if (limit > 0 && used >= limit)
            throw exceeded();
        used++;
    }

    private SforceException exceeded() {
        return new SforceException("The statement exceeds its limit of " + limit + " calls to the data source.",
                "HY000", 10000);
    }
}
