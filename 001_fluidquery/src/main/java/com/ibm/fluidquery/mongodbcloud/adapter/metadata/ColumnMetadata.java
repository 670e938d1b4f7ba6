/*
 * Describes one column of a mapped table by pairing it with its ColumnRef owner, its position and
 * the ColumnDef it reads from. Type code, nullability and read-only state are asked of that
 * ColumnDef on each call, so nothing here is cached.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

/** A column of a mapped table: its SQL name, its position, and the native column behind it. */
public class ColumnMetadata extends MetaDatabaseBase {

    /** The flag of a column a statement may not write. */
    public static final int FLAG_READ_ONLY = 30;

    private final ColumnRef owner;

    private final ColumnDef column;

    private final int index;

    public ColumnMetadata(String name, ColumnRef owner, ColumnDef column, int index) {
        this.name = name;
        this.owner = owner;
        this.column = column;
        this.index = index;
    }

    public ColumnRef getOwner() {
        return owner;
    }

    public int getIndex() {
        return index;
    }

    public ColumnDef getColumn() {
        return column;
    }

    public ColumnDef getMongoColumn() {
        return column;
    }

    public int getTypeCode() {
        return column.getSqlType();
    }

    public boolean isOptional() {
        return column.isNullable();
    }

    /**
     * Only FLAG_READ_ONLY gets an answer: it is set when the native column is computed or its
     * native table forbids updates. Any other flag value returns false.
     */
    public boolean hasFlag(int flag) {
        if (flag == FLAG_READ_ONLY) {
            return column.isComputed() || !column.getTable().isUpdatable();
        }
        return false;
    }
}
