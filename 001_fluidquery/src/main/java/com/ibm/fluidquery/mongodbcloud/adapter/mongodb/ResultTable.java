package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.adapter.AdapterErrors;
import com.ibm.fluidquery.mongodbcloud.adapter.ResultRows;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.sql.Types;
import java.util.ArrayList;

/**
 * Result table of string rows with a fixed set of columns.
 * 
 */
public class ResultTable implements ResultRows
{
    /**
     * Rows of results.
     */
    private final ArrayList<String[]> rows = new ArrayList<String[]>();

    /**
     * Columns of results. This is immutable once populated.
     */
    private final String[] columns;

    /**
     * Number of columns.
     */
    private final int columnCount;

    /**
     * Column widths.
     */
    private final int[] columnWidths;

    /**
     * Row index in table. Increments during next(), and is initialized to 0.
     */
    int rowIndex;

    /**
     * String values in row. Initialized using next().
     */
    String[] currentRow;

    /**
     * Construct using columns. The number must be fixed. The row count can be appended dynamically.
     * 
     * @param columns
     *        column descriptions
     */
    ResultTable( final String[] columns )
    {
        this.columns = columns;
        this.columnCount = columns.length;
        this.columnWidths = new int[this.columnCount];
    }

    /**
     * Append a row. The length must match the column count.
     * 
     * @param row
     *        row
     * @throws SqlException
     *         length mismatch
     */
    final void addRow( final String[] row ) throws SqlException
    {
        if( row.length != this.columnCount )
        {
            // A row whose length differs from the column count is rejected before any width
            // changes.
            throw AdapterErrors.newException( 5564 );
        }

        for( int i = 0; i < this.columnCount; i++ )
        {
            final String s = row[i];

            // Null cells leave the width unchanged.
            if( null != s )
            {
                final int length = s.length();

                if( length >= this.columnWidths[i] )
                {
                    this.columnWidths[i] = length;
                }
            }
        }

        this.rows.add( row );
    }

    /**
     * Compute column widths.
     * 
     * @throws SqlException
     *         cursor update error
     */
    final void computeColumnWidths() throws SqlException
    {
        for( int i = 0; i < this.columnCount; i++ )
        {
            // A column whose values were all null or empty still has width 0, which is raised to 4
            // here; only zero widths change.
            if( this.columnWidths[i] == 0 )
            {
                this.columnWidths[i] = 4;
            }
        }
    }

    @Override
    public void close() throws SqlException
    {
        // Moving rowIndex to the end makes next() return false. getValue after close throws
        // NullPointerException because currentRow is null.
        this.rowIndex = this.rows.size();
        this.currentRow = null;
    }

    @Override
    public Object getValue( final int column ) throws SqlException
    {
        // Valid only after next() has returned true; before that, currentRow is null.
        return this.currentRow[column];
    }

    @Override
    public int getColumnCount()
    {
        return this.columnCount;
    }

    @Override
    public String getColumnName( final int position )
    {
        return this.columns[position];
    }

    @Override
    public int getColumnScale( final int position )
    {
        return 0;
    }

    @Override
    public int getColumnPrecision( int position )
    {
        return 0;
    }

    @Override
    public int getColumnNullability( int position )
    {
        // Returns the width recorded by addRow and computeColumnWidths.
        return this.columnWidths[position];
    }

    @Override
    public int getColumnType( int position )
    {
        return Types.VARCHAR;
    }

    @Override
    public boolean next() throws SqlException
    {
        // The size is checked on every call, so rows added after iteration began are still
        // returned.
        if( this.rowIndex >= this.rows.size() )
        {
            return false;
        }

        this.currentRow = rows.get( this.rowIndex );
        this.rowIndex++;
        return true;
    }
}
