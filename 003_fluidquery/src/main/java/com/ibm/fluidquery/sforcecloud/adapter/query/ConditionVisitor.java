/*
 * The double-dispatch target for condition trees. Each node's accept calls the one visit overload
 * that matches its own class. A visitor must handle every kind of node, and recursing into
 * children is left to each visit method.
 */
package com.ibm.fluidquery.sforcecloud.adapter.query;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * Walks a condition tree: each node calls the visit method of its kind.
 */
public abstract class ConditionVisitor {

    public abstract void visit(AndCondition condition) throws SforceException;

    public abstract void visit(OrCondition condition) throws SforceException;

    public abstract void visit(NotCondition condition) throws SforceException;

    public abstract void visit(ComparisonCondition condition) throws SforceException;

    /** Also visited by a ParameterExpression, an IN over bound values. */
    public abstract void visit(InCondition condition) throws SforceException;

    public abstract void visit(IsNullCondition condition) throws SforceException;

    public abstract void visit(IsNotNullCondition condition) throws SforceException;

    public abstract void visit(ReferenceCondition condition) throws SforceException;

    /**
     * Also reached by ColumnExpression, which inherits ColumnCondition's accept.
     */
    public abstract void visit(ColumnCondition condition) throws SforceException;
}
