/*
 * Holds a row condition as an immutable tree: leaves compare one column with one value or test it
 * against a list, and inner nodes join operands with AND or OR. Which fields are set depends on
 * kind, and the factories fill them in.
 */
package com.ibm.fluidquery.cassandracloud.adapter.query;

import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataColumn;

/**
 * A condition on the rows of a query: AND of operands, a comparison of a column with a value,
 * or a column IN a list of values.
 */
public class Filter {

    /**
     * Kind codes; EQ through GE are the comparisons that compare accepts.
     */
    public static final int AND = 1;
    public static final int EQ = 2;
    public static final int NE = 3;
    public static final int LT = 4;
    public static final int LE = 5;
    public static final int GT = 6;
    public static final int GE = 7;
    public static final int IN = 8;
    public static final int OR = 9;

    public final int kind;
    public final MetadataColumn column;
    /**
     * Holds the comparison value or the IN list, and is null for AND and OR nodes.
     */
    public final Object[] values;
    /**
     * Is null for leaves and holds the joined conditions for AND and OR.
     */
    public final Filter[] operands;

    private Filter(int kind, MetadataColumn column, Object[] values, Filter[] operands) {
        this.kind = kind;
        this.column = column;
        this.values = values;
        this.operands = operands;
    }

    public static Filter compare(int kind, MetadataColumn column, Object value) {
        // Wraps the single value in a one-element array, so compare(GT, c, 5) has kind 6, values
        // {5} and no operands.
        return new Filter(kind, column, new Object[] {value}, null);
    }

    public static Filter in(MetadataColumn column, Object... values) {
        // The varargs become the values array, so in(c) with no values gives an empty list.
        return new Filter(IN, column, values, null);
    }

    /** kind is AND or OR. */
    public static Filter combine(int kind, Filter... operands) {
        // Does not check kind, and leaves column and values null.
        return new Filter(kind, null, null, operands);
    }
}
