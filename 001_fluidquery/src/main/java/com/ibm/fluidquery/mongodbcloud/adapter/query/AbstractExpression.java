/*
 * Holds what every expression node shares: a kind, an ordered list of children and an optional
 * bound relation. Subclasses add children through addChild. getSource and getType default to the
 * operand's source. clone gives each copy its own child list holding cloned children, with the
 * same relation.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.query;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.Relation;

import java.util.ArrayList;

/**
 * Base of the expression nodes: the kind, the child nodes (an operand is the first child) and the
 * relation the node was bound to when it filters a joined table.
 */
public abstract class AbstractExpression implements Expression {

    private final int kind;

    protected ArrayList<Expression> children = new ArrayList<Expression>();

    protected Relation relation;

    protected AbstractExpression(int kind) {
        this.kind = kind;
    }

    @Override
    public int getKind() {
        return kind;
    }

    protected void addChild(Expression child) {
        children.add(child);
    }

    public int size() {
        return children.size();
    }

    public Expression get(int index) {
        return children.get(index);
    }

    /** The first child, which is the operand of a unary node. */
    public Expression getOperand() {
        // An empty child list gives null, and getSource then returns null as well.
        return children.isEmpty() ? null : children.get(0);
    }

    public void bindRelation(Relation relation) {
        this.relation = relation;
    }

    public Relation getRelation() {
        return relation;
    }

    @Override
    public int rank() {
        return 0;
    }

    @Override
    public ColumnMetadata getSource() {
        Expression operand = getOperand();
        return operand == null ? null : operand.getSource();
    }

    @Override
    public ColumnMetadata getType() {
        return getSource();
    }

    /** Gives the target a copy of every child and the bound relation. */
    protected void copyTo(AbstractExpression target) {
        for (Expression child : children) {
            target.children.add(child.clone());
        }
        // The relation is shared by reference, not cloned.
        target.relation = relation;
    }

    @Override
    public Expression clone() {
        try {
            AbstractExpression copy = (AbstractExpression) super.clone();
            // Object.clone copies the children field by reference, so the list is replaced first;
            // otherwise copyTo would append the clones to the original's list.
            copy.children = new ArrayList<Expression>();
            copyTo(copy);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Raised only if Object.clone refuses because the class does not implement Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
