/*
 * Declares the contract every node of the expression tree keeps. The static and method combines
 * two optional filters into one conjunction.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.query;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

/**
 * A node of the expression tree the engine hands an adapter: a filter, a select item or an order
 * item. Each node calls its own method of an ExpressionVisitor in accept.
 */
public interface Expression extends Cloneable {

    void accept(ExpressionVisitor visitor) throws SqlException;

    /** The kind of the node, such as 29 for an OR or 35 for a column definition. */
    int getKind();

    /** How selective the node is; lower is more selective. */
    int rank();

    /** The column the node stands for or compares, or null. */
    ColumnMetadata getType();

    /** The column the node reads, or null. */
    ColumnMetadata getSource();

    /** A deep copy, so that binding the copy leaves this tree as it is. */
    Expression clone();

    /** Both terms (AND), where either may be null. */
    static Expression and(Expression left, Expression right) {
        // When one side is null the other is returned, so and(null, null) is null and and(a, null)
        // is a itself. Only two present terms make a new two-child list, and nested lists are not
        // flattened.
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        return new ExpressionList(left, right);
    }
}
