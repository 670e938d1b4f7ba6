/*
 * Describes a key as fixed-length parallel arrays of local ColumnDefs and target column names,
 * plus a name, a target table name and a virtual flag, all set through setters after construction.
 * The target table is resolved by name within the owning table's package. DatabaseSchema.findKey
 * and Relation read the column pairs by index.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

/**
 * A key of a table: its columns and, for each, the column of the target table it refers to. A
 * virtual key is derived from the config rules rather than read from the source.
 */
public class KeyDef {

    protected final DatabaseSchema table;

    private final ColumnDef[] columns;

    private final String[] targetColumns;

    private String name;

    private String targetTable;

    private boolean virtual;

    /**
     * The pair count is fixed here; every slot stays null until setColumn and setTargetColumn fill
     * it.
     */
    public KeyDef(DatabaseSchema table, int columnCount) {
        this.table = table;
        this.columns = new ColumnDef[columnCount];
        this.targetColumns = new String[columnCount];
    }

    public DatabaseSchema getTable() {
        return table;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColumn(int i, ColumnDef column) {
        columns[i] = column;
    }

    public ColumnDef getLocalColumn(int i) {
        return columns[i];
    }

    public int getColumnPairCount() {
        return columns.length;
    }

    public String getTargetTable() {
        return targetTable;
    }

    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }

    public String getTargetColumn(int i) {
        return targetColumns[i];
    }

    public void setTargetColumn(int i, String column) {
        targetColumns[i] = column;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    /** The table the key refers to, in the same package, or null. */
    public DatabaseSchema getReferencedTable() {
        // Looks up the target table name only among the tables of this table's package, so a
        // target elsewhere or an unset name gives null.
        return table.getRecord().findObject(targetTable);
    }

    public ColumnDef getForeignColumn(int i) {
        DatabaseSchema target = getReferencedTable();
        // Null either when the target table cannot be found or when it has no field with that
        // target column name.
        return target == null ? null : target.findField(targetColumns[i]);
    }

    /** Unique when all its columns are row key columns. */
    public boolean isUnique() {
        // An unset slot makes the key non-unique. A key with zero columns passes the loop and
        // counts as unique.
        for (ColumnDef column : columns) {
            if (column == null || !column.isKeyColumn()) {
                return false;
            }
        }
        return true;
    }
}
