package com.ibm.fluidquery.jdbc.base;

import java.util.List;

/** Rows held in memory, for the metadata results a part computes itself. */
public class ListCursor extends ResultCursor {

    private final BaseColumnInfo[] columns;

    private final List<Object[]> rows;

    private int index = -1;

    public ListCursor(BaseColumnInfo[] columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    /** Rows of text columns with the names given, as a procedure's result table holds them. */
    public static ListCursor ofText(String[] names, List<Object[]> rows) {
        BaseColumnInfo[] columns = new BaseColumnInfo[names.length];
        for (int c = 0; c < names.length; c++) {
            columns[c] = new BaseColumnInfo(names[c], java.sql.Types.VARCHAR, "VARCHAR");
        }
        return new ListCursor(columns, rows);
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public BaseColumnInfo getColumnInfo(int column) {
        return columns[column - 1];
    }

    @Override
    public boolean next() {
        if (index < rows.size()) {
            index++;
        }
        return index < rows.size();
    }

    @Override
    public Object getObject(int column) {
        return rows.get(index)[column - 1];
    }
}
