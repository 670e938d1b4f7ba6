package com.ibm.fluidquery.mongodbcloud.adapter.query;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.Relation;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

/**
 * Table binding visitor.
 */
public class TableBindingVisitor extends ExpressionVisitor
{
    static String revision = "$Revision: #1 $";
    /**
     * The one relation every bound node in the tree is tied to.
     */
    private Relation metadata;

    /**
     * Construct table binding visitor.
     */
    public TableBindingVisitor(final Relation metadata)
    {
        this.metadata = metadata;
    }

    /**
     * Bind the provided expression.
     */
    public Expression bind(final Expression e) throws SqlException
    {
        // A null filter stays null, so callers can bind an absent expression without checking
        // first.
        if (e==null)
            return null;
        // Binding changes the nodes in place and returns the same instance. Callers that must keep
        // the unbound tree clone it first, as SubQuery does.
        e.accept(this);
        return e;
    }
    /**
     * Visit and bind value expression list.
     */
    @Override
    public void visitList(final ExpressionList list) throws SqlException
    {
        // Lists and composites are only walked, so every leaf below them ends up bound to the same
        // relation.
        for (int x=0;x<list.size();x++)
        {
            final Expression e = list.get(x);
            e.accept(this);
        }
    }
    /**
     * Visit and bind composite expression.
     */
    @Override
    public void visitComposite(final CompositeExpression e) throws SqlException
    {
        for (int x=0;x<e.size();x++)
        {
            final Expression child = e.get(x);
            child.accept(this);
        }
    }
    /**
     * Visit and bind column expression.
     */
    @Override
    public void visitColumnExpression(final ColumnExpression e)
            throws SqlException
    {
        e.bindRelation(metadata);
    }
    /**
     * Visit and bind value expression.
     */
    @Override
    public void visitValue(final ValueExpression e) throws SqlException
    {
        e.bindRelation(metadata);
    }
    /**
     * Visit and bind table expression.
     */
    @Override
    public void visitTable(final TableExpression e) throws SqlException
    {
        e.bindRelation(metadata);
    }
    /**
     * Visit and bind filter expression.
     */
    @Override
    public void visitFilter(final FilterExpression e) throws SqlException
    {
        e.bindRelation(metadata);
    }
    /**
     * Visit and bind proxy expression.
     */
    @Override
    public void visitProxy(final ProxyExpression e) throws SqlException
    {
        // The proxy itself is not bound; only the expression it wraps is.
        final Expression child = e.getExpression();
        child.accept(this);
    }
    /**
     * Visit empty expression.
     */
    @Override
    public void visitEmpty(final EmptyExpression e) throws SqlException
    {
        // nothing to bind
    }
    /**
     * Visit column reference.
     */
    @Override
    public void visitColumnRef(final ColumnRef e) throws SqlException
    {
        // nothing to bind
    }
    /**
     * Visit column definition.
     */
    @Override
    public void visitColumnDef(final ColumnDef e) throws SqlException
    {
        e.bindRelation(metadata);
    }
}
