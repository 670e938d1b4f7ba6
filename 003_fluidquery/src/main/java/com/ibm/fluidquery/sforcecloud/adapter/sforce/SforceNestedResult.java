/*
 * Builds, for one FROM node, a result over the node's table and columns, with one child result per
 * child node, so a query's join tree becomes a matching tree of results. Each row sets at most one
 * record through setRecord. advance then reports that record once: it returns true on the first
 * call after a non-null record and false after that, until the next record is set. appendResult
 * and appendRecord wrap the node's summary and current values in delimiters for logs.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.NestedResult;
import com.ibm.fluidquery.sforcecloud.adapter.query.FromNode;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.sforce.soap.partner.sobject.SObject;

/**
 * The related (parent) record of a row, for one FROM node of a query: its columns, and the
 * records of the node's own children. It holds at most one record per row.
 */
final class SforceNestedResult extends AbstractSforceResult implements NestedResult
{
    /** Set once the node is no longer read; its records are then left unset. */
    boolean done;

    /** Whether the current record has not been advanced to yet. */
    private boolean pending;

    private final FromNode node;

    SforceNestedResult(SforceAdapter adapter, FromNode node)
    {
        // The node's entity and column infos are cast to their Salesforce kinds before the base
        // class receives them.
        super(adapter, (SforceObjectMetadata) node.getTable().getEntity(), columnsOf(node));
        this.node = node;
        // nestedResults belongs to the base class; the recursion ends at nodes that have no
        // children.
        nestedResults = new SforceNestedResult[node.getChildCount()];
        for (int i = 0; i < nestedResults.length; i++)
            nestedResults[i] = new SforceNestedResult(adapter, node.getChild(i));
    }

    private static SforceColumnInfo[] columnsOf(FromNode node)
    {
        SforceColumnInfo[] columns = new SforceColumnInfo[node.getColumnCount()];
        for (int i = 0; i < columns.length; i++)
            columns[i] = (SforceColumnInfo) node.getColumn(i).getColumnInfo();
        return columns;
    }

    @Override
    protected void setRecord(SObject record)
    {
        super.setRecord(record);
        // A null record leaves nothing to advance to.
        pending = record != null;
    }

    @Override
    public boolean advance() throws SforceException
    {
        // One-shot: after setRecord(r), the first advance returns true and the next returns false.
        boolean available = pending;
        pending = false;
        return available;
    }

    /** Appends the node's relationship and column summary, for logs. */
    void appendResult(StringBuilder buffer)
    {
        // A node without a source prints an empty relationship name, e.g. |(summary).
        buffer.append("|").append(node.getSource() == null ? "" : node.getSource().getTargetName()).append("(");
        appendSummary(buffer);
        buffer.append(")");
    }

    /** Appends the current record's values, for logs. */
    @Override
    protected void appendRecord(StringBuilder buffer)
    {
        buffer.append("|(");
        super.appendRecord(buffer);
        buffer.append(")");
    }
}
