/*
 * Holds the terms of one ORDER BY or GROUP BY item and whether it sorts descending; the terms
 * array is kept as given.
 */
package com.ibm.fluidquery.mongodbcloud.sql;

/** An ORDER BY or GROUP BY item: its terms and its direction. */
public class SortItem {

    private final SqlExpression[] terms;

    private final boolean descending;

    public SortItem(SqlExpression[] terms, boolean descending) {
        this.terms = terms;
        this.descending = descending;
    }

    public SqlExpression[] getTerms() {
        return terms;
    }

    public boolean isDescending() {
        return descending;
    }
}
