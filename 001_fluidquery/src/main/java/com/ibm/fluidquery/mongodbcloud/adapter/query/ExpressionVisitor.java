package com.ibm.fluidquery.mongodbcloud.adapter.query;

import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

/**
 * Expression Visitor abstract class.
 */
public abstract class ExpressionVisitor
{
    /**
     * Each expression's accept calls its own method here, as CompositeExpression does with
     * visitComposite. A new expression kind needs a method here, and every concrete visitor must
     * then implement it.
     */
    static String revision = "$Revision: #1 $";

    /**
     * Visit expression list.
     */
    public abstract void visitList(ExpressionList list) throws SqlException;
    /**
     * Visit composite expression.
     */
    public abstract void visitComposite(CompositeExpression e) 
            throws SqlException;
    /**
     * Visit column expression.
     */
    public abstract void visitColumnExpression(ColumnExpression e) 
            throws SqlException;
    /**
     * Visit value expression.
     */
    public abstract void visitValue(ValueExpression e) 
            throws SqlException;
    /**
     * Visit table expression.
     */
    public abstract void visitTable(TableExpression e) 
            throws SqlException;
    /**
     * Visit filter expression.
     */
    public abstract void visitFilter(FilterExpression e) 
            throws SqlException;
    /**
     * Visit proxy expression.
     */
    public abstract void visitProxy(ProxyExpression e) 
            throws SqlException;
    /**
     * Visit empty expression.
     */
    public abstract void visitEmpty(EmptyExpression e) 
            throws SqlException;
    /**
     * Visit column reference.
     */
    public abstract void visitColumnRef(ColumnRef ref) 
            throws SqlException;
    /**
     * Visit column definition.
     */
    public abstract void visitColumnDef(ColumnDef ref) 
            throws SqlException;
}
