/*
 * Records, for an inserted column, how its values find the parent row: through the relation, by
 * matching the parent's fieldColumn. Mappings of one statement form a singly linked list through
 * next. add appends to the end of that list, and findMapping searches from the mapping it is
 * called on.
 */
package com.ibm.fluidquery.sforcecloud.adapter.metadata;

/**
 * An inserted column whose values name the parent row through a field of the parent rather than
 * its key: the column, the link to the parent object, and the parent's field column.
 */
public class ColumnMapping {

    private final ColumnMetadata column;
    private final MetadataLink relation;
    private final ColumnMetadata fieldColumn;
    /**
     * The next mapping in the chain, or null at the end.
     */
    private ColumnMapping next;

    public ColumnMapping(ColumnMetadata column, MetadataLink relation, ColumnMetadata fieldColumn) {
        this.column = column;
        this.relation = relation;
        this.fieldColumn = fieldColumn;
    }

    public ColumnMetadata getColumn() {
        return column;
    }

    /** The link from the column's object to the parent object. */
    public MetadataLink getRelation() {
        return relation;
    }

    /** The parent's column that the values are matched against. */
    public ColumnMetadata getFieldColumn() {
        return fieldColumn;
    }

    /** Chains another mapping of the same statement after this one. */
    public void add(ColumnMapping mapping) {
        // Walks to the tail each time, so building a chain of n mappings takes O(n²) steps.
        // Appending a mapping that is already in the chain would make the chain circular.
        ColumnMapping last = this;
        while (last.next != null)
            last = last.next;
        last.next = mapping;
    }

    /** The mapping of the given column in this chain, or null. */
    public ColumnMapping findMapping(ColumnMetadata target) {
        // Compares columns by identity, not by name, so the target must be the same ColumnMetadata
        // instance. The first match wins.
        for (ColumnMapping m = this; m != null; m = m.next)
            if (m.column == target)
                return m;
        return null;
    }
}
