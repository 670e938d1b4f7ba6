/*
 * A query block reached from its parent block through a relation, which records where the
 * relation's join column sits among the parent's columns. resolve and bindExpression add columns
 * from the context's column flags and must run from the top down, because each child looks for its
 * join column in the parent's columns after the parent has added them. bindExpression also ANDs
 * its own and its children's filters, bound to the relation, into one expression. populate writes
 * a row into each context and passes each child the value of its join column; bindRow resets the
 * contexts.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.query;

import com.ibm.fluidquery.mongodbcloud.adapter.SchemaHolder;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.Relation;
import com.ibm.fluidquery.mongodbcloud.sql.Parameters;
import com.ibm.fluidquery.mongodbcloud.sql.QueryContext;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

/**
 * Sub query.
 */
public class SubQuery extends QueryBlock
{

    /**
     * Revision info.
     */
    static String revision = "$Revision: #2 $";

    /**
     * Shadows the inherited metadata field, which the methods reach as super.metadata for the
     * table's column list.
     */
    private final Relation metadata;

    /**
     * The position of the relation's join column among the parent's columns, or -1 when it is
     * absent; populate reads it to pick the value it passes to a child.
     */
    private int index;

    /**
     * Construct sub query.
     */
    public SubQuery(final QueryContext queryContext, final Relation metadata)
    {
        super(queryContext);
        this.metadata = metadata;
    }
    /**
     * Clone constructor.
     */
    private SubQuery(final SubQuery copyFrom)
    {
        super(copyFrom);
        metadata = copyFrom.metadata;
        index = copyFrom.index;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected SubQuery clone()
    {
        return new SubQuery(this);
    }
    /**
     * Retrieve metadata.
     */
    public Relation getRelation()
    {
        return metadata;
    }
    /**
     * Retrieve column index.
     */
    public int getIndex()
    {
        return index;
    }
    /**
     * Resolve sub-query. 
     */
    final void resolve(final QueryBlock parent) throws SqlException
    {
        index = parent.indexOfColumn(metadata.getJoinColumn());
        // add the columns now, 
        final int count = super.metadata.columnCount();
        // The filter is taken as the context returns it, without cloning or binding.
        expression = super.source.getFilter();
        final boolean[] flags = super.source.getColumnFlags();
        for (int x=0;x<count;x++)
        {
            final ColumnMetadata col = super.metadata.getColumn(x);
            // The flags array must have at least as many entries as the metadata has columns.
            if (flags[x])
                addColumn(col);
        }
        for (int x=0;x<subQueryCount();x++)
        {
            final SubQuery child = getSubQuery(x);
            child.resolve(this);
        }
    }
    /**
     * Determine if subquery matches metadata.
     */
    final boolean matches(final String schema,final String table,final String column)
    {
        // If this context resolves the table and the name is the relation's key column, the result
        // is whether the join column is not optional; otherwise every child must match, so a
        // sub-query with no children returns true.
        if (getSource().findSource(schema, table)!=null)
        {
            final Relation rel = getRelation();
            if (column.equals(rel.getKeyColumn().getName()))
                return !rel.getJoinColumn().isOptional();
        }
        final int count = subQueryCount();
        for (int x=0;x<count;x++)
        {
            final SubQuery child = getSubQuery(x);
            if (!child.matches(schema, table, column))
                return false;
        }
        return true;
    }
    /**
     * Bind rows to expression.
     */
    final Expression bindExpression(final QueryBlock parent) throws SqlException
    {
        index = parent.indexOfColumn(metadata.getJoinColumn());
        if (index==-1)
        {
            // the join column may be the key column of the parent sub-query
            final SubQuery parentQuery = (SubQuery) parent;
            // Falls back to the parent sub-query's index when the join column is the same object
            // as the parent's key column.
            if (parentQuery.getRelation()!=null && metadata.getJoinColumn()==parentQuery.getRelation().getKeyColumn())
                index = parentQuery.getIndex();
        }
        // add the columns now, 
        final int count = super.metadata.columnCount();
        final TableBindingVisitor visitor = new TableBindingVisitor(metadata);
        Expression e = super.source.getFilter();
        if (e!=null)
        {
            // Cloned first because bind applies the relation to the nodes it visits and returns
            // those same nodes, which would otherwise touch the context's own filter.
            e = e.clone();
            e = visitor.bind(e);
        }
        // Under a non-root parent, the result is also restricted by a filter on the join column.
        if (!parent.getSource().isRoot())
        {
            final ColumnRef ref = new ColumnRef(metadata.getJoinColumn());
            final FilterExpression filter = new FilterExpression(ref);
            e = Expression.and(e, filter);
        }
        final boolean[] flags = super.source.getColumnFlags();
        for (int x=0;x<count;x++)
        {
            if (flags[x])
                addColumn(super.metadata.getColumn(x));
        }
        // Ensures at least one column even when no flag is set.
        if (columnCount()==0)
            addColumn(super.metadata.getColumn(0));
        for (int x=0;x<subQueryCount();x++)
        {
            final SubQuery child = getSubQuery(x);
            // Each child's expression is cloned and bound again with this relation before it is
            // ANDed in.
            Expression se = child.bindExpression(this);
            if (se!=null)
            {
                se = se.clone();
                e = Expression.and(e, visitor.bind(se));
            }
        }
        return e;
    }
    /**
     * Resolve value from result row.
     */
    final ValueExpression resolveValue(final DistinctValueSet set,final int index) throws SqlException
    {
        ValueExpression r=null;
        final TableBindingVisitor visitor = new TableBindingVisitor(metadata);
        // Uses the same flattened layout as QueryBlock, with own columns first and then each
        // child's range; an index past the total returns null.
        if (index>= columnCount())
        {
            // the index refers to a column of one of the sub-queries
            int r_index=index - columnCount();
            for (int x=0;x<subQueryCount();x++)
            {
                final SubQuery child = getSubQuery(x);
                final int count = child.totalColumnCount();
                if (r_index<count)
                    return (ValueExpression) visitor.bind(child.resolveValue(set,r_index));
                r_index -= count;
            }    
        }
        else
        {
            final ColumnMetadata col = getColumn(index);
            r = (ValueExpression) visitor.bind(new ValueExpression(new ColumnRef(col), set));
        }
        return r;
    }
    /**
     * Populate source.
     */
    public void populate(final Parameters parameters,final SchemaHolder schemaHolder,final Object value)
    {
        // build the row
        final Object[] row = new Object[super.metadata.columnCount()];
        // fill + populate the row
        fillRow(row,schemaHolder);
        // store the supplied value in the first column
        final ColumnMetadata[] columns = super.metadata.getColumns();
        // Written after fillRow, so the supplied value replaces whatever the holder put in the
        // first metadata column.
        row[super.metadata.indexOf(columns[0].getName())]=value;
        super.source.setRow(parameters,row,true);
        for (int x=0;x<subQueryCount();x++)
        {
            final SchemaHolder child = schemaHolder.getChild(x);
            if (child!=null)
            {
                final SubQuery c = getSubQuery(x);
                // The child's index must be a valid position, as set by resolve or bindExpression;
                // the value is read from this row at that column's metadata position.
                final ColumnMetadata col = getColumn(c.index);
                final Object v = row[super.metadata.indexOf(col.getName())]; 
                c.populate(parameters,child,v);
            }
        }
        
    }
    /**
     * Reset the source of this sub-query and of its sub-queries.
     */
    public void bindRow(final SchemaHolder schemaHolder)
    {
        // Children whose holder is null are neither reset nor descended into.
        super.source.reset();
        for (int x=0;x<subQueryCount();x++)
        {
            final SchemaHolder child = schemaHolder.getChild(x);
            if (child!=null)
                getSubQuery(x).bindRow(child);
        }
    }
}
