/*
 * Models one level of a query as a tree: a query context, the columns it reads, an optional filter
 * expression, and child sub-queries built from join searches. Column positions across the tree are
 * flattened depth first, with this block's own columns first and then each sub-query's total in
 * list order. findColumnIndex, isColumnReadOnly and getColumnRef all walk that layout by
 * subtracting each sub-query's totalColumnCount. Binding, clearing and source collection handle
 * this block's context before recursing into the sub-queries in order.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.query;

import com.ibm.fluidquery.mongodbcloud.adapter.ResultSource;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnRef;
import com.ibm.fluidquery.mongodbcloud.sql.Catalog;
import com.ibm.fluidquery.mongodbcloud.sql.ColumnInfo;
import com.ibm.fluidquery.mongodbcloud.sql.JoinSearch;
import com.ibm.fluidquery.mongodbcloud.sql.Parameters;
import com.ibm.fluidquery.mongodbcloud.sql.QueryContext;

import java.util.ArrayList;

/**
 * Query block definition.
 */
public abstract class QueryBlock
{
    /**
     * Revision number.
     */
    static String revision = "$Revision: #1 $";
    /*
     * Metadata information.
     */
    final ColumnRef metadata;
    /*
     * Query context information.
     */
    final QueryContext source;
    /*
     * Catalog information.
     */
    private final Catalog catalog;
    /**
     * The order here defines positions 0 to columnCount-1; indexOfColumn matches entries by
     * identity and findColumnIndex matches them by name.
     */
    public ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
    /**
     * The list order sets the offset of each sub-query's columns in the flattened layout.
     */
    private final ArrayList<SubQuery> subQueries = new ArrayList<SubQuery>();
    protected Expression expression;
    /**
     * An opaque value for callers; this class only stores it and returns it.
     */
    private Object tag;

    /**
     * Construct query block.
     * @param source Query context.
     */
    protected QueryBlock(final QueryContext source)
    {
        // The context's catalog must be a Catalog instance or the cast fails, and metadata is
        // taken from that catalog.
        catalog = (Catalog)source.getCatalog();
        metadata = catalog.metadata;
        this.source = source;
    }
    /**
     * Copy constructor.
     * 
     * @param copyFrom Query block to be copied.
     */
    @SuppressWarnings("unchecked")
    protected QueryBlock(final QueryBlock copyFrom)
    {
        // The column list is copied shallowly and each sub-query is cloned, so the copy can change
        // its own lists; expression and tag are not copied and start as null.
        columns = (ArrayList<ColumnMetadata>) copyFrom.columns.clone();
        for (int x = 0; x < copyFrom.subQueries.size(); x++)
        {
            final SubQuery value = copyFrom.subQueries.get(x);
            subQueries.add(value.clone());
        }
        catalog = copyFrom.catalog;
        metadata = copyFrom.metadata;
        source = copyFrom.source;
    }
    /**
     * Assign block tag.
     */
    public void setTag(Object tag)
    {
        this.tag = tag;
    }
    /**
     * Retrieve block tag.
     */
    public Object getTag()
    {
        return tag;
    }
    /**
     * Retrieve query block metadata.
     * 
     * @see com.ibm.fluidquery.mongodbcloud.adapter.metadata.TableMetadata
     */
    public ColumnRef getMetadata()
    {
        return metadata;
    }
    /**
     * Retrieve catalog.
     * 
     * @see com.ibm.fluidquery.mongodbcloud.sql.Catalog
     */
    public Catalog getCatalog()
    {
        return catalog;
    }

    /**
     * Retrieve query context.
     * 
     * @see com.ibm.fluidquery.mongodbcloud.sql.QueryContext
     */
    public QueryContext getSource()
    {
        return source;
    }
    /**
     * Traverse joins and create subqueries.
     */
    public void buildSubQueries(final ArrayList<JoinSearch> joins)
    {
        // Each join that findNext returns for this context becomes a direct sub-query, and the
        // loop ends when it returns null.
        JoinSearch join = JoinSearch.findNext(joins, source, false);
        while (join != null)
        {
            // create a subquery
            final SubQuery sub = new SubQuery(join.context, join.relation);
            subQueries.add(sub);
            // The next join for this block is looked up before the new sub-query recurses into the
            // same list for its nested joins.
            join = JoinSearch.findNext(joins, source, false);
            // build nested sub-queries from the remaining joins
            sub.buildSubQueries(joins);
        }
    }
    /**
     * Add sub query.
     * 
     * @see com.ibm.fluidquery.mongodbcloud.adapter.query.SubQuery
     */
    public void addSubQuery(final SubQuery query)
    {
        subQueries.add(query);
    }
    /**
     * Retrieve the sub-query at the specified position.
     * 
     * @see com.ibm.fluidquery.mongodbcloud.adapter.query.SubQuery
     */
    public SubQuery getSubQuery(final int pos)
    {
        return subQueries.get(pos);
    }
    /**
     * Retrieve sub-query count.
     * 
     * @see com.ibm.fluidquery.mongodbcloud.adapter.query.SubQuery
     */
    public int subQueryCount()
    {
        return subQueries.size();
    }
    /**
     * Assign filter expression.
     * 
     * @see com.ibm.fluidquery.mongodbcloud.adapter.query.Expression
     */
    public void setExpression(Expression e)
    {
        expression = e;
    }
    /**
     * Retrieve filter expression.
     * 
     * @see com.ibm.fluidquery.mongodbcloud.adapter.query.Expression
     */
    public Expression getExpression()
    {
        return expression;
    }
    /**
     * Add column to query.
     * 
     * @see com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnMetadata
     */
    public void addColumn(final ColumnMetadata column)
    {
        columns.add(column);
    }
    /**
     * Retreive column count.
     */
    public int columnCount()
    {
        return columns.size();
    }
    /**
     * Retrieve column at specified position.
     */
    public ColumnMetadata getColumn(final int pos)
    {
        return columns.get(pos);
    }
    /**
     * Retrieve column index.
     */
    public int indexOfColumn(final ColumnMetadata column)
    {
        final int count = columns.size();
        for (int x = 0; x < count; x++)
        {
            // The comparison is by reference, so an equal but distinct ColumnMetadata object is
            // not found.
            if (column == columns.get(x))
                return x;
        }
        return -1;
    }
    /**
     * Retrieve total column count.
     */
    public int totalColumnCount()
    {
        // Counts this block's columns plus, recursively, every sub-query's; for example, 3 own
        // columns with sub-queries totalling 2 and 4 gives 9.
        int count = columns.size();
        for (int x = 0; x < subQueries.size(); x++)
        {
            final SubQuery query = subQueries.get(x);
            count += query.totalColumnCount();
        }
        return count;
    }
    /**
     * Determine column index.
     */
    public int findColumnIndex(final String cat,final String tbl,final String col)
    {
        final int count = columns.size();
        // Own columns are searched by name only when this context resolves the catalog and table,
        // and the first name match wins.
        if (source.findSource(cat, tbl) != null)
        {
            for (int x = 0; x < count; x++)
            {
                if (col.equals(columns.get(x).getName()))
                    return x;
            }
        }
        int offset = count;
        for (int x = 0; x < subQueries.size(); x++)
        {
            final SubQuery query = subQueries.get(x);
            int value = query.findColumnIndex(cat, tbl, col);
            // A hit inside a sub-query is shifted by the running offset only when matches confirms
            // it; otherwise the sub-query's own value is returned unshifted.
            if (value != -1)
            {
                // is this a dereference to the source table?
                if (query.matches(cat, tbl, col))
                    return value + offset;
                // no, it's a dereference to a sub-query
                return value;
            }
            // A name equal to the key column of a matching sub-query resolves to the position of
            // that sub-query's join column in this block, as recorded by getIndex.
            if (query.getSource().findSource(cat,tbl)!=null)
            {
                // this refers to the join column on the sub-query
                if (col.equals(query.getRelation().getKeyColumn().getName()))
                    return query.getIndex();
            }
            // Skips this sub-query's whole column range so the next sub-query's positions start
            // after it.
            offset += query.totalColumnCount();
        }
        return -1;
    }
    /**
     * Find query source by name.
     */
    public QueryContext findSource(final String schemaName,final String tableName)
    {
        if (source.findSource(schemaName, tableName) != null)
            return source;
        for (int x = 0; x < subQueries.size(); x++)
        {
            final SubQuery query = subQueries.get(x);
            final QueryContext result = query.findSource(schemaName, tableName);
            if (result != null)
                return result;
        }
        return null;
    }
    /**
     * Determine if a specific column is read only.
     */
    public boolean isColumnReadOnly(final int index)
    {
        // Example: with 3 own columns and sub-queries totalling 2 and 4, index 6 becomes 3, passes
        // the first sub-query because 3 >= 2, and asks the second for its index 1.
        if (index < columns.size())
        {
            final ColumnMetadata column = getColumn(index);
            // An own column is read only when this context is not the root and the column carries
            // flag 30.
            return (!source.isRoot() && column
                    .hasFlag(30));
        }
        int r_index = index - columns.size();
        for (int x = 0; x < subQueries.size(); x++)
        {
            final SubQuery query = subQueries.get(x);
            final int count = query.totalColumnCount();
            if (r_index < count)
                return query.isColumnReadOnly(r_index);
            r_index -= count;
        }
        // An index past the total column count returns false.
        return false;
    }
    /**
     * Retrieve column reference.
     */
    public ColumnInfo getColumnRef(final int index)
    {
        if (index < columns.size())
        {
            // The column's type code is the key for the catalog's column info lookup.
            final int refId = columns.get(index).getTypeCode();
            return catalog.getColumnInfo(refId);            
        }
        int r_index = index - columns.size();
        for (int x = 0; x < subQueries.size(); x++)
        {
            final SubQuery query = subQueries.get(x);
            final int count = query.totalColumnCount();
            if (r_index < count)
                return query.getColumnRef(r_index);
            r_index -= count;
        }
        // Null means the index lies past the total column count.
        return null;
    }
    /**
     * Collect sources.
     */
    public void collectSources(final ArrayList<QueryContext> list)
    {
        // Pre-order: this block's context comes before its sub-queries' contexts, in list order.
        list.add(source);
        for (int x = 0; x < subQueries.size(); x++)
            subQueries.get(x).collectSources(list);
    }
    /**
     * Bind parameter values to source.
     */
    public void bindParameters(final Parameters parameters)
    {
        source.bindParameters(parameters);
        for (int x = 0; x < subQueries.size(); x++)
            subQueries.get(x).bindParameters(parameters);
    }
    /**
     * Fill result row.
     */
    final void fillRow(final Object[] row,final ResultSource resultSource)
    {
        for (int x = 0; x < columns.size(); x++)
        {
            final ColumnMetadata column = getColumn(x);
            // Values are read by their position in this block but written at the position their
            // name has in the metadata, so row must be at least as long as the metadata column
            // list.
            row[metadata.indexOf(column.getName())] = resultSource
                    .getParameter(x);
        }
    }
    /**
     * Reset query source.
     */
    public void clearParameters(final Parameters parameters)
    {
        source.clearParameters(parameters);
        for (int x = 0; x < subQueries.size(); x++)
            subQueries.get(x).clearParameters(parameters);
    }
}
