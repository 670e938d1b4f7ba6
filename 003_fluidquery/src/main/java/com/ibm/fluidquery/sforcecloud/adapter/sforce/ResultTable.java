/*
 * Holds column names and rows of strings in memory and serves them through a forward cursor: next
 * advances, getValue reads the current row, and close moves past the end. Every column reports
 * VARCHAR with scale 0. A column's display size and precision both come from its width, which
 * starts at 255 and becomes the longest name or value once applyMinimumWidths runs after the rows
 * are added.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.AdapterResult;
import com.ibm.fluidquery.sforcecloud.adapter.BatchState;

import java.sql.Types;
import java.util.ArrayList;

/**
 * A table of text values held in memory: the rows of a CSV reply (bulk results, reports) or the
 * result of a procedure. Its columns are VARCHAR.
 */
public final class ResultTable implements AdapterResult, BatchState
{
    private final String[] columns;

    /**
     * A row may be shorter or longer than the column list; getValue and applyMinimumWidths read a
     * short row as null past its end, and both ignore values beyond the column count.
     */
    private final ArrayList<String[]> rows = new ArrayList<String[]>();

    private final int[] widths;

    /**
     * -1 before the first next; equal to rows.size() once past the end.
     */
    private int position = -1;

    final ErrorFactory errors;

    ResultTable(String[] columns, ErrorFactory errors)
    {
        this.columns = columns;
        this.errors = errors;
        this.widths = new int[columns.length];
        for (int i = 0; i < widths.length; i++)
            widths[i] = 255;
    }

    void addRow(String[] values)
    {
        rows.add(values);
    }

    /** Sizes each column to its longest name or value (at least 1). */
    void applyMinimumWidths()
    {
        for (int i = 0; i < columns.length; i++)
        {
            // E.g. a column "Id" with values "1" and "12345" gets width 5; an empty name with no
            // values still gets 1.
            int width = Math.max(1, columns[i].length());
            for (String[] row : rows)
                if (i < row.length && row[i] != null)
                    width = Math.max(width, row[i].length());
            widths[i] = width;
        }
    }

    public boolean next()
    {
        // Stops at rows.size(), so calling next after the end keeps returning false and the
        // position never grows further.
        if (position < rows.size())
            position++;
        return position < rows.size();
    }

    /** The value of the current row; a short row reads null past its end. */
    public Object getValue(int column)
    {
        // Valid only after next returned true, because -1 and rows.size() both lie outside the
        // list.
        String[] row = rows.get(position);
        return column < row.length ? row[column] : null;
    }

    public int getColumnCount()
    {
        return columns.length;
    }

    @Override
    public void close()
    {
        // Moving the cursor to the end makes later next calls return false; the rows themselves
        // are kept.
        position = rows.size();
    }

    @Override
    public int getColumnType(int index)
    {
        return Types.VARCHAR;
    }

    @Override
    public int getColumnDisplaySize(int index)
    {
        return widths[index];
    }

    @Override
    public int getColumnPrecision(int index)
    {
        return widths[index];
    }

    @Override
    public int getColumnScale(int index)
    {
        return 0;
    }

    @Override
    public String getColumnName(int index)
    {
        return columns[index];
    }
}
