/*
 * Builds a relation from a foreign key and its matching key by resolving both native tables to
 * mapped tables through TableMetadata, then pairing their columns by index. Its name comes from
 * the caller's reusable buffer. It creates the ReferenceMetadata that readers of the to table use,
 * and matchColumns tells which pair two mapped columns form.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

/**
 * A relation between two mapped tables, from a foreign key and the key it points back at: the from
 * table holds the join column (the foreign key's column), the to table the key column.
 */
public class Relation extends MetaDatabaseBase {

    private final ColumnRef fromTable;

    private final ColumnRef toTable;

    private final ColumnMetadata[] fromColumns;

    private final ColumnMetadata[] toColumns;

    private final ReferenceMetadata tag;

    public Relation(TableMetadata metadata, ForeignKeyDef foreignKey, KeyDef key, StringBuilder buffer) {
        // findTableByDef can give null for an unmapped table; find then returns null for every
        // column on that side.
        fromTable = metadata.findTableByDef(foreignKey.getTable());
        toTable = metadata.findTableByDef(key.getTable());
        int n = foreignKey.getColumnPairCount();
        fromColumns = new ColumnMetadata[n];
        toColumns = new ColumnMetadata[n];
        // The buffer belongs to the caller and is cleared first, so text left over from an earlier
        // relation does not reach this name.
        buffer.setLength(0);
        buffer.append(foreignKey.getName());
        for (int i = 0; i < n; i++) {
            // Pair i joins the foreign key's i-th local column to the key's i-th local column.
            fromColumns[i] = find(fromTable, foreignKey.getLocalColumn(i));
            toColumns[i] = find(toTable, key.getLocalColumn(i));
        }
        name = buffer.toString();
        // Created last so the relation's fields are already set when the ReferenceMetadata
        // receives it.
        tag = new ReferenceMetadata(this);
    }

    private static ColumnMetadata find(ColumnRef table, ColumnDef def) {
        if (table == null) {
            return null;
        }
        for (ColumnMetadata column : table.getColumns()) {
            // Matches the same ColumnDef object first, then falls back to equal native names.
            if (column.getColumn() == def || column.getColumn().getName().equals(def.getName())) {
                return column;
            }
        }
        return null;
    }

    public ColumnRef getFromColumn() {
        return fromTable;
    }

    public ColumnRef getToColumn() {
        return toTable;
    }

    public ColumnMetadata getFromMetadata() {
        return fromColumns[0];
    }

    public ColumnMetadata getJoinColumn() {
        // Only the first column pair is returned, so a key with several pairs exposes its join
        // through index 0.
        return fromColumns[0];
    }

    public ColumnMetadata getKeyColumn() {
        return toColumns[0];
    }

    /** The pair index of the two columns (from side first), or -1. */
    public int matchColumns(ColumnMetadata from, ColumnMetadata to) {
        // Compares by object identity, so both arguments must be the exact ColumnMetadata
        // instances this relation holds.
        for (int i = 0; i < fromColumns.length; i++) {
            if (fromColumns[i] == from && toColumns[i] == to) {
                return i;
            }
        }
        return -1;
    }

    public ReferenceMetadata getTag() {
        return tag;
    }
}
