/*
 * Builds an expression node that holds child expressions and hands itself to the visitor's
 * composite handler. It is created with two children, and more can be held through the inherited
 * child list. Its rank is derived from its children's ranks, and it reports no column type.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.query;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

/**
 * Expression that combines two or more child expressions.
 */
public class CompositeExpression extends AbstractExpression
{
    static String revision = "$Revision: #1 $";
    /**
     * Create composite expression.
     */
    public CompositeExpression(final Expression e1,final Expression e2)
    {
        super(29);
        addChild(e1);
        addChild(e2);
    }
    /**
     * Clone constructor.
     */
    private CompositeExpression()
    {
        super(29);
    }
    /**
     * Accept Visitor.
     */
    @Override
    public void accept(final ExpressionVisitor visitor) throws SqlException
    {
        visitor.visitComposite(this);
    }
    /**
     * Retrieve expression rank.
     */
    @Override
    public int rank()
    {
        // The start value 0 caps the result: child ranks -4 and 2 give a minimum of -4, and
        // dividing by two children gives -2; when no child rank is negative the result stays 0.
        int v=0;
        for (int x=0;x<children.size();x++)
        {
            final Expression e = children.get(x);
            v = Math.min(v, e.rank());
        }
        if (v!=0)
            v /= children.size();
        return v;
    }
    /**
     * Retrieve expression type.
     */
    @Override
    public ColumnMetadata getType()
    {
        return null;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Expression clone()
    {
        final CompositeExpression e = new CompositeExpression();
        copyTo(e);
        return e;
    }
}
